/*
 * A palette for the dark instrument panels: fondo, verde and ambar re-read the design system on
 * each access, while the box, border and text colours are fixed translucent whites.
 */
package com.example.geodriver.ui

import androidx.compose.ui.graphics.Color
import com.example.geodriver.ui.theme.GeoDesignSystem

internal object Instrumento {
    /**
     * Using get() means a change in the design-system colour shows up here without caching a value
     * when the object is first created.
     */
    val fondo      get() = GeoDesignSystem.Colors.navFondo
    val caja       = Color.White.copy(alpha = 0.06f)
    val cajaBorde  = Color.White.copy(alpha = 0.08f)
    val verde      get() = GeoDesignSystem.Colors.éxitoRelleno
    val ambar      get() = GeoDesignSystem.Colors.ambarRelleno
    val texto      = Color.White
    val textoMedio = Color.White.copy(alpha = 0.62f)
    val textoTenue = Color.White.copy(alpha = 0.38f)
    val apagado    = Color.White.copy(alpha = 0.28f)
}
