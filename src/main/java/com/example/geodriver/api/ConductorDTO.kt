/*
 * Holds one driver's profile as the backend returns it: identity, vehicle, level points, completed
 * rides, totals and online status, plus progress toward the next level.
 */
package com.example.geodriver.api

/**
 * Email and the three vehicle fields may be null, and so may siguienteNivel, while the progress
 * counters are always plain Ints.
 */
data class ConductorDTO(
    val id: Long,
    val nombre: String,
    val telefono: String,
    val email: String?,
    val placa: String?,
    val colorVehiculo: String?,
    val modeloVehiculo: String?,
    val puntos: Int,
    val carrerasCompletadas: Int,
    val nivel: String,
    val activo: Boolean,
    val enLinea: Boolean,
    val kmTotales: Double,
    val gananciasTotales: Double,
    // Progreso al siguiente nivel
    val carrerasParaSiguienteNivel: Int,
    val siguienteNivel: String?,
    val progresoNivel: Int
)
