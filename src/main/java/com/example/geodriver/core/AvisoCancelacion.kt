/*
 * Warns the driver that a client cancelled a service by logging it, vibrating with a fixed pattern
 * and posting a high-priority notification. mostrar calls vibrar and then notificar. Each of those
 * catches and logs its own exceptions, so a vibration failure still lets the notification go out.
 */
package com.example.geodriver.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat

object AvisoCancelacion {

    private const val CANAL = "geodriver_cancelaciones"
    /**
     * Fixed id: each new cancellation notification replaces the previous one instead of stacking.
     */
    private const val ID_NOTI = 9911

    fun mostrar(context: Context, codigo: String?) {
        Log.d("AVISO_CANCELACION", "Cliente canceló el servicio ${codigo ?: ""}")
        vibrar(context)
        notificar(context, codigo)
    }

    private fun vibrar(context: Context) {
        try {
            // Alternating off/on durations in milliseconds, starting with a 0 ms delay: 600 on,
            // 200 off, 600 on, 200 off, 900 on, for 2500 ms in total. The -1 repeat index plays
            // the pattern once.
            val patron = longArrayOf(0, 600, 200, 600, 200, 900)
            // API 31+ reaches the vibrator through VibratorManager. Older versions use
            // VIBRATOR_SERVICE, and below API 26 they fall back to the long-array overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createWaveform(patron, -1))
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(patron, -1))
                } else {
                    @Suppress("DEPRECATION")
                    v.vibrate(patron, -1)
                }
            }
        } catch (e: Exception) {
            Log.e("AVISO_CANCELACION", "Error al vibrar: ${e.message}")
        }
    }

    private fun notificar(context: Context, codigo: String?) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. Creating a channel that already exists with the
            // same id does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val canal = NotificationChannel(
                    CANAL,
                    "Cancelaciones de servicio",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Avisa cuando un cliente cancela el servicio que ibas a hacer"
                    enableVibration(true)
                }
                nm.createNotificationChannel(canal)
            }
            // A null or blank code drops the "#code" part. For example, codigo "A12" gives
            // "...canceló el servicio #A12. No sigas...".
            val texto = if (!codigo.isNullOrBlank()) {
                "El cliente canceló el servicio #$codigo. No sigas hacia el punto de recogida."
            } else {
                "El cliente canceló el servicio. No sigas hacia el punto de recogida."
            }
            // Below API 26 the channel id is ignored, and PRIORITY_HIGH decides how prominent the
            // notification is.
            val noti = NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Servicio cancelado")
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build()
            nm.notify(ID_NOTI, noti)
        } catch (e: Exception) {
            Log.e("AVISO_CANCELACION", "Error al notificar: ${e.message}")
        }
    }
}
