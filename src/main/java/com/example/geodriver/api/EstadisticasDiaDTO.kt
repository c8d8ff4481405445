/*
 * Carries one driver's aggregated figures for a day: finished rides, earnings, kilometres and
 * active minutes.
 */
package com.example.geodriver.api

data class EstadisticasDiaDTO(
    val conductorId: Long,
    val carrerasFinalizadas: Long,
    val gananciasTotales: Double,
    val kilometrosTotales: Double,
    val minutosActividad: Long
)
