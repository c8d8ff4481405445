package com.example.geodriver.data

import android.content.Intent
import android.util.Log
import com.example.geodriver.core.MessageProcessor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object BarriosNuevos {

    /**
     * Dates are kept as yyyy-MM-dd text, with year first, so they sort as strings.
     */
    private val sdfFecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val sdfHora  = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Cache en memoria por sesión — evita registrar el mismo barrio repetidas veces
    private val cacheSesion = mutableSetOf<String>()

    const val ACTION_BARRIO_NUEVO = "com.example.geodriver.ACTION_BARRIO_NUEVO"

    /**
     * Registra un barrio NO reconocido:
     * - Guarda en Room desde una corrutina en Dispatchers.IO
     * - Emite broadcast para refresco instantáneo de UI
     */
    fun agregar(destino: String, mensajeCompleto: String) {
        // The key is destino plus only the first 30 message characters, so messages differing
        // after that count as repeats.
        val clave = "${destino}_${mensajeCompleto.take(30)}"
        // The set is cleared only by limpiarSesion; otherwise each key is reported once per
        // process.
        if (cacheSesion.contains(clave)) return
        // The key is marked before saving, so a failed insert is not retried for the same pair.
        cacheSesion.add(clave)

        Log.w("BARRIO_NUEVO", "⚠️ No reconocido: '$destino'")
        Log.w("BARRIO_NUEVO", "   Mensaje: '$mensajeCompleto'")

        try {
            // If this throws, the outer catch logs it and neither the save nor the broadcast
            // happens.
            val ctx = MessageProcessor.appContext

            // Guardar en Room
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val db  = GeoDriverDatabase.getInstance(ctx)
                    val dao = db.barrioDesconocidoDao()
                    dao.insertar(
                        BarrioDesconocidoEntity(
                            destinoExtraido = destino,
                            mensajeCompleto = mensajeCompleto,
                            // The shared formatters are not thread-safe; saves run on IO threads.
                            fecha           = synchronized(sdfFecha) { sdfFecha.format(Date()) },
                            hora            = synchronized(sdfHora) { sdfHora.format(Date()) }
                        )
                    )
                    Log.d("BARRIO_NUEVO", "✅ Guardado en Room")
                } catch (e: Exception) {
                    Log.e("BARRIO_NUEVO", "Error guardando: ${e.message}")
                }
            }

            // Broadcast para refresco instantáneo de UI
            ctx.sendBroadcast(Intent(ACTION_BARRIO_NUEVO).apply {
                // This limits delivery to this app's own receivers.
                setPackage(ctx.packageName)
            })

        } catch (e: Exception) {
            Log.e("BARRIO_NUEVO", "Error: ${e.message}")
        }
    }

    /** Limpia el cache de sesión para permitir detectar barrios repetidos */
    fun limpiarSesion() {
        // After clearing, a repeated destino and message pair is stored again.
        cacheSesion.clear()
    }
}
