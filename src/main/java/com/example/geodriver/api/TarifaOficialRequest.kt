package com.example.geodriver.api

/** Datos para actualizar la tarifa oficial. */
data class TarifaOficialRequest(
    val banderazo: Int,
    val minimo: Int,
    val porKm: Int,
    val porMinuto: Int,
    val recargoFp: Int,
    val recargoDomicilio: Int,
    val recargoNocturno: Int
)
