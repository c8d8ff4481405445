package com.example.geodriver.ui

/** Barrio ubicado en el radar, relativo al conductor (en km). */
data class BarrioEnRadar(
    val nombre: String,
    val dxKm: Float,
    val dyKm: Float,
    val distanciaKm: Float
)
