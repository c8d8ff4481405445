package com.example.geodriver.api

/** Body enviado al finalizar una carrera */
data class FinalizarCarreraRequest(
    val tarifa: Double,
    val distanciaKm: Double,
    val duracionMinutos: Int,
    val metodoPago: String? = null,
    val latRecogida: Double? = null,
    val lngRecogida: Double? = null,
    val fechaOriginal: String? = null,
    val horaOriginal: String? = null
)
