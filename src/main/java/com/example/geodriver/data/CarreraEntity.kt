package com.example.geodriver.data

/**
 * km keeps the raw text; kmValor and minutos hold its parsed numbers, defaulting to zero.
 */
data class CarreraEntity(
    val id: Int = 0,
    val barrio: String,
    val hora: String,
    val fecha: String,
    val km: String,          // texto original
    val tomado: Boolean,
    val valorCOP: Long = 0L,
    val numeroOrden: String = "",  // número de orden
    val kmValor: Double = 0.0,   // valor numérico de km
    val minutos: Int = 0,        // minutos
    val sincronizada: Boolean = false,  // ¿llegó al servidor?
    val duenoTelefono: String = ""   // teléfono del dueño
)
