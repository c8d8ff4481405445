/*
 * Data class of three nullable strings, each defaulting to null, so any field may be absent.
 */
package com.example.geodriver.api

data class UbicacionResponse(
    val mensaje: String? = null,
    val accesoValido: String? = null,
    val motivo: String? = null
)
