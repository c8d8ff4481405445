package com.example.geodriver.core

/** Entrada del historial del día. */
data class RegistroCarrera(
    val barrio: String,
    val hora: String,
    val valor: Double,
    val distanciaKm: Double,
    val minutos: Int,
    val estado: EstadoServicio = EstadoServicio.NORMAL
)
