package com.example.geodriver.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.example.geodriver.R

// ── AlertManager ──────────────────────────────────────────────────────────────
//
// Prioridad de overlap de sonido
//   Si PREMIUM está sonando y llega un NORMAL, el NORMAL NO interrumpe.
//   Solo interrumpe si la nueva alerta tiene igual o mayor prioridad.
//   Regla: PREMIUM(4) > CERCA(3) > NORMAL(2) > LEJANO(1)
//
// Sonido: usa el MP3 de alerta (usage = USAGE_NOTIFICATION_RINGTONE, stream de
//   timbre al volumen máximo) y lo repite según el nivel.
//   Repeticiones: PREMIUM=3, CERCA=2, NORMAL=1, LEJANO=silencio
// ─────────────────────────────────────────────────────────────────────────────
object AlertManager {

    /**
     * Priority only matters when an alert arrives while another is still sounding. See the strict
     * comparison in emitirAlerta.
     */
    private enum class Nivel(val prioridad: Int) {
        LEJANO(1), NORMAL(2), CERCA(3), PREMIUM(4)
    }

    var umbralCercaKm: Double = 1.5

    private var mediaPlayer: MediaPlayer? = null
    private var nivelSonando: Nivel? = null  // qué está sonando ahora mismo

    // ── API pública ───────────────────────────────────────────────────────────

    fun emitirAlerta(
        context: Context,
        barrio: String,
        distancia: Double,
        premium: Boolean = false,
        fueraDeRadio: Boolean = false
    ) {
        // Branch order matters, so premium wins even when fueraDeRadio is set. CERCA needs 0 <
        // distancia ≤ umbralCercaKm: with 1.5, a 1.5 km offer is CERCA, and 0 or negative
        // distances fall to NORMAL.
        val nivel = when {
            premium       -> Nivel.PREMIUM
            fueraDeRadio  -> Nivel.LEJANO
            distancia > 0 && distancia <= umbralCercaKm -> Nivel.CERCA
            else          -> Nivel.NORMAL
        }

        val icono = when (nivel) {
            Nivel.PREMIUM -> "⭐ PREMIUM"
            Nivel.CERCA   -> "📍 CERCA"
            Nivel.NORMAL  -> "🚖"
            Nivel.LEJANO  -> "🔇 LEJANO"
        }
        Log.d("ALERTA", "$icono $barrio — ${"%.1f".format(distancia)} km")

        // Prioridad overlap:
        // Si ya hay algo sonando con mayor prioridad, la nueva
        // NO interrumpe el sonido pero sí vibra (diferente señal táctil).
        val yaSuena = nivelSonando
        // Strictly greater, so an alert of equal priority restarts the sound instead of being held
        // back.
        if (yaSuena != null && yaSuena.prioridad > nivel.prioridad) {
            Log.d("ALERTA", "   ↑ no interrumpe a $yaSuena en curso — solo vibra")
            emitirVibracion(context, nivel)
            return
        }

        // Sonido: LEJANO es silencio. El resto interrumpe la alerta anterior.
        if (nivel == Nivel.LEJANO) {
            // LEJANO leaves the current player and nivelSonando untouched, so it never cuts off a
            // louder alert.
            emitirVibracion(context, nivel)
            return
        }

        // detener() clears nivelSonando, so the new level must be assigned after it.
        detener()
        nivelSonando = nivel

        val repeticiones = when (nivel) {
            Nivel.PREMIUM -> 3
            Nivel.CERCA   -> 2
            Nivel.NORMAL  -> 1
            Nivel.LEJANO  -> 0
        }
        emitirSonido(context, repeticiones)
        emitirVibracion(context, nivel)
    }

    // ── Sonido ────────────────────────────────────────────────────────────────

    private fun emitirSonido(context: Context, veces: Int) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The attributes go to create(), which sets them before it prepares the player; set
            // after prepare they would not take effect.
            MediaPlayer.create(
                context, R.raw.alerta_servicio,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .build(),
                am.generateAudioSessionId()
            ).apply {
                // Stored first, so detener() can stop this player if a newer alert arrives
                // mid-play, and release it if the setup below throws.
                mediaPlayer = this
                // Raises the device ring stream to its maximum with no flags, so no volume UI
                // appears. Nothing in this object lowers it again.
                am.setStreamVolume(
                    AudioManager.STREAM_RING,
                    am.getStreamMaxVolume(AudioManager.STREAM_RING),
                    0
                )

                // veces counts total plays. start() gives the first one, and each completion
                // replays while restantes > 0. PREMIUM 3 means two replays, and NORMAL 1 is
                // released after the first play.
                var restantes = veces - 1
                setOnCompletionListener { mp ->
                    try {
                        if (restantes > 0) {
                            restantes--
                            mp.seekTo(0)
                            mp.start()
                        } else {
                            mp.release()
                            if (mediaPlayer === mp) mediaPlayer = null
                            nivelSonando = null
                        }
                    } catch (_: Exception) {}
                }
                start()
            }
        } catch (e: Exception) {
            Log.e("ALERTA", "Error sonido: ${e.message}")
            // No completion will come: the player is released and the level cleared here, so later
            // alerts are not held back by one that never sounded.
            detener()
            try {
                // The fallback plays the default notification sound once, without the repetition
                // count.
                val fb = RingtoneManager.getRingtone(
                    context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                )
                fb?.play()
            } catch (_: Exception) {}
        }
    }

    // ── Vibración ─────────────────────────────────────────────────────────────

    private fun emitirVibracion(context: Context, nivel: Nivel) {
        try {
            val patron = when (nivel) {
                // Timings in ms alternate off/on, starting with a 0 ms delay. Totals are PREMIUM
                // 3300, CERCA 1910, NORMAL 1550 and LEJANO 330.
                Nivel.PREMIUM -> longArrayOf(0, 400, 100, 400, 100, 400, 100, 800, 200, 800)
                Nivel.CERCA   -> longArrayOf(0, 320, 70, 320, 70, 320, 110, 700)
                Nivel.NORMAL  -> longArrayOf(0, 200, 100, 200, 100, 200, 150, 600)
                Nivel.LEJANO  -> longArrayOf(0, 120, 90, 120)
            }
            vibrarPatron(context, patron)
        } catch (e: Exception) {
            Log.e("ALERTA", "Error vibración: ${e.message}")
        }
    }

    private fun vibrarPatron(context: Context, patron: LongArray) {
        // Repeat index -1 plays the pattern once. API 31+ uses VibratorManager, 26+ uses
        // VibrationEffect, and older devices use the deprecated long-array call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator.vibrate(VibrationEffect.createWaveform(patron, -1))
        } else {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(patron, -1))
            else @Suppress("DEPRECATION") v.vibrate(patron, -1)
        }
    }

    fun detener() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
            mediaPlayer = null
            nivelSonando = null
        } catch (_: Exception) {}
    }
}
