package com.example.geodriver.ui

import androidx.compose.ui.graphics.Color

data class ColorVehiculoOpcion(
    val nombre: String,
    val color: Color,
    val necesitaBorde: Boolean = false,
    val checkOscuro: Boolean = false
)
