/*
 * Signals a connected or disconnected state with a short sound plus a vibration. One SoundPool
 * holds both clips and is kept in this object. precargar or the first playback creates it, and
 * liberar drops it so the next playback builds it again. The habilitado flag turns off sound and
 * vibration together. Failures are logged and never thrown to the caller.
 */
package com.example.geodriver.core

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.example.geodriver.R

object SonidoEstado {

    private const val TAG = "SONIDO_ESTADO"

    private var pool: SoundPool? = null
    /**
     * Sample ids returned by load. They stay 0 if initialization never succeeded.
     */
    private var idConectado = 0
    private var idDesconectado = 0

    // Si es false no suena ni vibra
    var habilitado: Boolean = true

    private fun inicializar(context: Context) {
        // Makes initialization run once, so later calls reuse the samples already loaded.
        if (pool != null) return

        try {
            val atributos = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val p = SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(atributos)
                .build()

            // SoundPool.load is asynchronous, so a play issued right after the first load may not
            // be heard.
            idConectado = p.load(context, R.raw.sonido_conectado, 1)
            idDesconectado = p.load(context, R.raw.sonido_desconectado, 1)
            // The pool is assigned only after both loads return. An exception leaves it null, so
            // the next call tries again.
            pool = p
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo inicializar el SoundPool: ${e.message}")
        }
    }

    // Carga los sonidos por adelantado
    fun precargar(context: Context) = inicializar(context.applicationContext)

    fun conectado(context: Context) = reproducir(context, true)

    fun desconectado(context: Context) = reproducir(context, false)

    private fun reproducir(context: Context, alConectar: Boolean) {
        if (!habilitado) return
        // Loading and vibration use the application context rather than whatever context the
        // caller passed.
        val ctx = context.applicationContext
        inicializar(ctx)

        try {
            val id = if (alConectar) idConectado else idDesconectado
            // Plays at 0.75 volume on both channels with priority 1, no loop and normal rate.
            // Nothing plays if the pool is null.
            pool?.play(id, 0.75f, 0.75f, 1, 0, 1.0f)
        } catch (e: Exception) {
            Log.e(TAG, "Error reproduciendo: ${e.message}")
        }

        // Vibration still runs when the sound failed or the pool is missing.
        vibrar(ctx, alConectar)
    }

    // Cada estado vibra distinto.
    // Usa VibratorManager en Android 12+ (API 31) y el Vibrator clásico antes.
    private fun vibrar(context: Context, alConectar: Boolean) {
        try {
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            if (vibrator == null || !vibrator.hasVibrator()) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The waveform alternates off and on timings in milliseconds: wait 0, vibrate 25,
                // pause 60, vibrate 25. A repeat index of -1 plays it once.
                val efecto = if (alConectar) {
                    // Un toque corto al conectarse
                    VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE)
                } else {
                    // Doble pulso al desconectarse
                    VibrationEffect.createWaveform(longArrayOf(0, 25, 60, 25), -1)
                }
                vibrator.vibrate(efecto)
            } else {
                // Before API 26 the same two patterns go through the deprecated overloads.
                @Suppress("DEPRECATION")
                if (alConectar) {
                    vibrator.vibrate(45)
                } else {
                    vibrator.vibrate(longArrayOf(0, 25, 60, 25), -1)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error vibrando: ${e.message}")
        }
    }

    /**
     * Nulling the pool lets a later reproducir or precargar rebuild it and load fresh sample ids.
     */
    fun liberar() {
        try { pool?.release() } catch (_: Exception) {}
        pool = null
    }
}
