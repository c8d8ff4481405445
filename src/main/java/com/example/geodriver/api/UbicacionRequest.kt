/*
 * Immutable data class carrying a latitude, a longitude and a work-state string as one value.
 */
package com.example.geodriver.api

data class UbicacionRequest(
    val latitud: Double,
    val longitud: Double,
    val estadoTrabajo: String
)
