/*
 * Immutable home-screen snapshot of availability, daily counts and kilometres.
 */
package com.example.geodriver.ui

data class HomeState(
    val disponible: Boolean = true,
    val tomados: Int = 0,
    val rechazados: Int = 0,
    val kmHoy: Double = 0.0
)
