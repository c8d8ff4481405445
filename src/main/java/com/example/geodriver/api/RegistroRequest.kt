/*
 * placa, colorVehiculo and modeloVehiculo default to null; nombre, telefono, email and password
 * must be given.
 */
package com.example.geodriver.api

data class RegistroRequest(
    val nombre: String,
    val telefono: String,
    val email: String,
    val password: String,
    val placa: String? = null,
    val colorVehiculo: String? = null,
    val modeloVehiculo: String? = null
)
