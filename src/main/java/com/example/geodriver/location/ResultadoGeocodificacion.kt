/*
 * Pairs coordinates with the name found; verificada is true unless passed otherwise.
 */
package com.example.geodriver.location

data class ResultadoGeocodificacion(
    val lat: Double,
    val lon: Double,
    val nombreEncontrado: String,
    val verificada: Boolean = true
)
