package com.example.geodriver.api

/** Tarifa oficial. */
data class TarifaOficialDto(
    val banderazo: Int,
    val minimo: Int,
    val porKm: Int,
    val porMinuto: Int,
    val recargoFp: Int,
    val recargoDomicilio: Int,
    val recargoNocturno: Int,
    val actualizadaEn: String? = null,
    val actualizadaPor: String? = null
)
