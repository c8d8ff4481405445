/*
 * One history row: barrio, hora and km as strings, plus tomado.
 */
package com.example.geodriver.ui

data class ItemHistorial(
    val barrio: String,
    val hora:   String,
    val km:     String,
    val tomado: Boolean
)
