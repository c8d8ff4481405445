/*
 * Immutable data class for a login result; every field is non-null and equality compares all
 * values.
 */
package com.example.geodriver.api

data class LoginResponse(
    val token: String,
    val tipo: String,
    val conductorId: Long,
    val nombre: String,
    val telefono: String,
    val nivel: String,
    val puntos: Int,
    val carrerasCompletadas: Int
)
