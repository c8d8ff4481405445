package com.example.geodriver.api

/** Solicitud pendiente del backend. */
data class SolicitudDTO(
    val id: Long,
    val codigo: String,
    val destino: String,
    val textoOriginal: String,
    val ubicada: Boolean,
    val latDestino: Double? = null,
    val lngDestino: Double? = null,
    val esPremium: Boolean? = null,
    val tarifaNorte: Int? = null,
    val tarifaCentro: Int? = null,
    val tarifaSur: Int? = null
)
