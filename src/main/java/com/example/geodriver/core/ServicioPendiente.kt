/*
 * Holds one pending service request: destination, distance, estimated minutes, source app and
 * chat, the notification's PendingIntent and optional fixed fares for each zone. Two derived
 * properties read the three fare fields.
 */
package com.example.geodriver.core

import android.app.PendingIntent

data class ServicioPendiente(
    val barrio: String,
    val distancia: Double,
    val tiempoMinutos: Double,
    val grupo: String,
    val chatOrigen: String = "",
    val appOrigen: String,
    val numeroOrden: String,
    val pendingIntent: PendingIntent?,
    val latDestino: Double = 0.0,
    val lonDestino: Double = 0.0,
    val mensajeOriginal: String = "",
    val extras: List<ExtraServicio> = emptyList(),
    val esPremium: Boolean = false,
    val verificada: Boolean = true,
    val timestampRecibido: Long = System.currentTimeMillis(),
    val fueraDeRadio: Boolean = false,
    val solicitudId: Long = 0L,
    // Tarifas fijas por zona. Null si no se declaró.
    val tarifaNorte: Int? = null,
    val tarifaCentro: Int? = null,
    val tarifaSur: Int? = null,
) {
    val tieneTarifaFija: Boolean
        get() = tarifaNorte != null || tarifaCentro != null || tarifaSur != null
    /**
     * Only the declared fares are listed, always in Norte, Centro, Sur order. For example,
     * tarifaNorte=8000 and tarifaSur=9000 give [("Norte",8000),("Sur",9000)]. The list is empty
     * exactly when tieneTarifaFija is false.
     */
    val zonasDisponibles: List<Pair<String, Int>>
        get() = buildList {
            tarifaNorte?.let { add("Norte" to it) }
            tarifaCentro?.let { add("Centro" to it) }
            tarifaSur?.let   { add("Sur" to it) }
        }
}
