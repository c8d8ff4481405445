/*
 * Only numeroOrden and direccionRecogida are required; every other field defaults to null, so
 * callers may omit it.
 */
package com.example.geodriver.api

data class RecibirCarreraRequest(
    val numeroOrden: String,
    val direccionRecogida: String,
    val nombreUsuario: String? = null,
    val latRecogida: Double? = null,
    val lngRecogida: Double? = null,
    val fechaOriginal: String? = null,
    val horaOriginal: String? = null
)
