/*
 * Shows an offer evaluation as a single notification. mostrar maps the verdict to an accent
 * colour, a background colour and a label. It fills a custom RemoteViews layout with the price,
 * destination, distances and reason, then posts it under a fixed ID, so each new evaluation
 * replaces the previous one. crearCanal runs first and uses the canalCreado flag to register the
 * channel once per process. Any exception is logged and swallowed, so callers never see a failure.
 */
package com.example.geodriver.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.example.geodriver.R
import com.example.geodriver.core.AsesorInDrive

/**
 * Muestra el Asesor de InDrive como notificación con vista personalizada.
 * Cada veredicto lleva su color (verde/ámbar/rojo) en la barra de acento.
 */
object NotificadorAsesor {

    private const val TAG = "ASESOR_NOTIF"
    private const val CANAL_ID = "geodriver_asesor_indrive"
    private const val NOTIF_ID = 90210

    // Paleta del veredicto.
    private const val VERDE = 0xFF1D9E75.toInt()
    private const val AMBAR = 0xFFBA7517.toInt()
    private const val ROJO = 0xFFC0392B.toInt()
    private const val VERDE_FONDO = 0xFFE3F5EB.toInt()
    private const val AMBAR_FONDO = 0xFFFAEEDA.toInt()
    private const val ROJO_FONDO = 0xFFFBE8E5.toInt()
    private const val TEXTO = 0xFF1C1C26.toInt()
    private const val TEXTO_SUAVE = 0xFF6B6B73.toInt()

    /**
     * Process-wide flag, also set below Android O where no channel is created, so later calls
     * return immediately; it is not synchronized.
     */
    private var canalCreado = false

    private fun crearCanal(context: Context) {
        if (canalCreado) return
        // Notification channels exist only from API 26; on older versions the builder's channel ID
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL_ID,
                "Asesor de InDrive",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Te dice si una oferta de InDrive conviene"
                // From Android O the channel's settings govern sound and vibration, so muting here
                // backs up setSilent on the builder.
                setSound(null, null)
                enableVibration(false)
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(canal)
        }
        canalCreado = true
    }

    fun mostrar(context: Context, ev: AsesorInDrive.Evaluacion) {
        try {
            crearCanal(context)

            // The when covers all three verdicts with no else, so each verdict gets its own colour
            // pair and label.
            val (acento, fondo, veredicto) = when (ev.veredicto) {
                AsesorInDrive.Veredicto.VERDE -> Triple(VERDE, VERDE_FONDO, "TOMALO")
                AsesorInDrive.Veredicto.AMBAR -> Triple(AMBAR, AMBAR_FONDO, "AHÍ VA")
                AsesorInDrive.Veredicto.ROJO -> Triple(ROJO, ROJO_FONDO, "DÉJALO")
            }

            val vistas = RemoteViews(context.packageName, R.layout.notif_asesor).apply {
                // Fondo sutil según el veredicto + barra de acento con su color.
                setInt(R.id.asesorRaiz, "setBackgroundColor", fondo)
                setInt(R.id.asesorBarra, "setBackgroundColor", acento)

                setTextViewText(R.id.asesorEtiqueta, veredicto)
                setTextColor(R.id.asesorEtiqueta, acento)

                setTextViewText(R.id.asesorPrecio, AsesorInDrive.formatearPesos(ev.oferta.precioCOP))
                setTextColor(R.id.asesorPrecio, TEXTO)

                val dest = ev.oferta.destino.ifBlank { "Destino sin nombre" }
                // The pickup distance is shown only above 0.05 km: 0.04 is omitted, while 1.26
                // renders as "recoger a 1.3 km"; format uses the default locale, so the decimal
                // separator may be a comma.
                val muertos = if (ev.kmMuertos > 0.05) " · recoger a ${"%.1f".format(ev.kmMuertos)} km" else ""
                setTextViewText(R.id.asesorDestino, "$dest · ${"%.1f".format(ev.kmViaje)} km$muertos")
                setTextColor(R.id.asesorDestino, TEXTO_SUAVE)

                setTextViewText(R.id.asesorMotivo, ev.motivo)
                setTextColor(R.id.asesorMotivo, acento)
            }

            // The same view is used collapsed and expanded; DecoratedCustomViewStyle adds the
            // system header around it.
            val notif = NotificationCompat.Builder(context, CANAL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setCustomContentView(vistas)
                .setCustomBigContentView(vistas)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setColor(acento)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(true) // no debe pitar ni vibrar
                .setAutoCancel(true)
                .setTimeoutAfter(45_000L)
                .build()

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing NOTIF_ID updates the existing notification in place instead of stacking a
            // new one.
            nm.notify(NOTIF_ID, notif)
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            Log.e(TAG, "Error mostrando el asesor: ${e.message}")
        }
    }

}
