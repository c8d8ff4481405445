package com.example.geodriver.data

/** Ganancia de un día: fecha y monto total del día. */
data class GananciaDia(
    val fecha: String,
    val total: Long
)
