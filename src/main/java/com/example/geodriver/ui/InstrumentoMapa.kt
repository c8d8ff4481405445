/*
 * The map panel's own palette: the design-system background plus translucent whites for boxes,
 * lines and text.
 */
package com.example.geodriver.ui

import androidx.compose.ui.graphics.Color
import com.example.geodriver.ui.theme.GeoDesignSystem

internal object InstrumentoMapa {
    val fondo      get() = GeoDesignSystem.Colors.navFondo
    val caja       = Color.White.copy(alpha = 0.07f)
    val linea      = Color.White.copy(alpha = 0.10f)
    val texto      = Color.White
    val textoTenue = Color.White.copy(alpha = 0.40f)
}
