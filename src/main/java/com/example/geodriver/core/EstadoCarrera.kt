/*
 * Immutable snapshot of a taximeter ride's values. The defaults describe a stopped, empty ride,
 * and tarifaFija stays null unless set.
 */
package com.example.geodriver.core

data class EstadoCarrera(
    val estado: EstadoTaximetro = EstadoTaximetro.DETENIDO,
    val valorTotal: Double = 0.0,
    val tiempoSegundos: Int = 0,
    val distanciaKm: Double = 0.0,
    val recargos: Double = 0.0,
    val barrioDest: String = "",
    val recargoFP: Boolean = false,
    val recargoDomicilio: Boolean = false,
    val recargoNocturno: Boolean = false,
    val velocidadKmh: Double = 0.0,
    val latFin: Double = 0.0,
    val lonFin: Double = 0.0,
    val tarifaFija: Double? = null
)
