package com.example.geodriver.api

// ─── Modelo de respuesta ──────────────────────────────────────────────────────
data class CarreraDTO(
    val id: Long,
    val conductorId: Long,
    val numeroOrden: String,
    val direccionRecogida: String,
    val nombreUsuario: String?,
    val latRecogida: Double?,
    val lngRecogida: Double?,
    val estado: String,
    val tarifa: Double?,
    val distanciaKm: Double?,
    val duracionMinutos: Int?,
    val metodoPago: String?,
    val creadaEn: String?,
    val aceptadaEn: String?,
    val iniciadaEn: String?,
    val finalizadaEn: String?,
    val canceladaEn: String?,
    val fechaOriginal: String? = null,
    val horaOriginal: String? = null
)
