/*
 * barrio, latitud and longitud are required non-null values; numeroOrden defaults to null when
 * omitted.
 */
package com.example.geodriver.api

data class ReporteDemandaRequest(
    val barrio: String,
    val latitud: Double,
    val longitud: Double,
    val numeroOrden: String? = null
)
