package com.example.geodriver.api

/** Body para subir una carrera local pendiente de sincronizar. */
data class SincronizarCarreraRequest(
    val numeroOrden: String,
    val direccionRecogida: String,
    val tarifa: Double,
    val distanciaKm: Double,
    val duracionMinutos: Int,
    val metodoPago: String? = null,
    val latitud: Double? = null,
    val longitud: Double? = null,
    val fechaOriginal: String? = null,
    val horaOriginal: String? = null
)
