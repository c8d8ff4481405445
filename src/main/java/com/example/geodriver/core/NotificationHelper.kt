/*
 * Shows a high-priority alert for a detected ServicioPendiente. createChannel registers the
 * channel on Android O and later. That has to happen before showNotification posts under the same
 * channel id, or the alert is not shown there. showNotification drops services received more than
 * five minutes ago and builds a notification that opens MainActivity. It posts under one fixed id,
 * so a newer service replaces the one on screen instead of stacking.
 */
package com.example.geodriver.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.geodriver.R
import com.example.geodriver.ui.MainActivity

object NotificationHelper {
    private const val CHANNEL_ID = "geodriver_channel"
    private const val NOTIFICATION_ID = 1001

    fun createChannel(context: Context) {
        // Notification channels exist only from API 26. Older versions use the builder's priority
        // and defaults instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_name) + " · Alertas",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos de servicios"
                enableVibration(true)
                enableLights(true)
            }

            val manager = context.getSystemService(NotificationManager::class.java)
            // If a channel with this id already exists, the call leaves its importance unchanged,
            // so calling it on every start does no harm to that setting.
            manager.createNotificationChannel(channel)
            Log.d("NOTIFICATION_DEBUG", "Canal creado/verificado")
        }
    }

    fun showNotification(context: Context, servicio: ServicioPendiente) {
        // Ignorar servicios viejos (más de 5 minutos)
        val edad = System.currentTimeMillis() - servicio.timestampRecibido
        // The limit is 5 × 60 × 1000 = 300000 ms. The log shows seconds, so an age of 412000 ms
        // prints "412s".
        if (edad > 5 * 60 * 1000) {
            Log.d("NOTIFICATION_DEBUG", "DESCARTADO: Notificación vieja (${edad / 1000}s > 300s)")
            return
        }

        Log.d("NOTIFICATION_DEBUG", "Entrando a showNotification()")

        val intent = Intent(context, MainActivity::class.java).apply {
            // Starts MainActivity in a fresh task and clears whatever that task held, which is
            // required when launching from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time.
        // FLAG_IMMUTABLE is mandatory from API 31.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("[SERVICIO] ${servicio.barrio}")
            .setContentText("${servicio.barrio} • ${"%.2f".format(servicio.distancia)} km")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(
                        """
                    Servicio detectado
                    
                    Barrio: ${servicio.barrio}
                    Distancia: ${"%.2f".format(servicio.distancia)} km
                    Orden: ${servicio.numeroOrden}
                    """.trimIndent()
                    )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        Log.d("NOTIFICATION_DEBUG", "Mostrando notificación: ${servicio.barrio}")
        // With a constant id, the second service overwrites the first alert.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
