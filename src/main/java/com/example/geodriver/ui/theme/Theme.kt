/*
 * Builds Material 3 color schemes from GeoDesignSystem colors and picks the light or dark one from
 * TemaApp.modoDia when the theme composes. Both schemes map the same roles to the same design
 * colors and differ only in the factory used, so any role not set here takes that factory's
 * default.
 */
package com.example.geodriver.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Se recalcula en cada acceso para tomar los colores vigentes del sistema de diseño
private val EsquemaOscuro: ColorScheme
    get() = darkColorScheme(
        primary = GeoDesignSystem.Colors.primario,
        onPrimary = GeoDesignSystem.Colors.textoSobreColor,
        primaryContainer = GeoDesignSystem.Colors.primarioFondo,
        onPrimaryContainer = GeoDesignSystem.Colors.primarioTexto,

        secondary = GeoDesignSystem.Colors.info,
        onSecondary = GeoDesignSystem.Colors.textoSobreOscuro,

        background = GeoDesignSystem.Colors.fondoPantalla,
        onBackground = GeoDesignSystem.Colors.textoPrincipal,

        surface = GeoDesignSystem.Colors.superficieTarjeta,
        onSurface = GeoDesignSystem.Colors.textoPrincipal,
        surfaceVariant = GeoDesignSystem.Colors.superficieAlta,
        onSurfaceVariant = GeoDesignSystem.Colors.textoSecundario,

        error = GeoDesignSystem.Colors.alertaRelleno,
        onError = GeoDesignSystem.Colors.textoSobreOscuro,

        outline = GeoDesignSystem.Colors.bordeDivisor
    )

/**
 * Every access allocates a new ColorScheme, since the getter has no backing field.
 */
private val EsquemaClaro: ColorScheme
    get() = lightColorScheme(
        primary = GeoDesignSystem.Colors.primario,
        onPrimary = GeoDesignSystem.Colors.textoSobreColor,
        primaryContainer = GeoDesignSystem.Colors.primarioFondo,
        onPrimaryContainer = GeoDesignSystem.Colors.primarioTexto,

        secondary = GeoDesignSystem.Colors.info,
        onSecondary = GeoDesignSystem.Colors.textoSobreOscuro,

        background = GeoDesignSystem.Colors.fondoPantalla,
        onBackground = GeoDesignSystem.Colors.textoPrincipal,

        surface = GeoDesignSystem.Colors.superficieTarjeta,
        onSurface = GeoDesignSystem.Colors.textoPrincipal,
        surfaceVariant = GeoDesignSystem.Colors.superficieAlta,
        onSurfaceVariant = GeoDesignSystem.Colors.textoSecundario,

        error = GeoDesignSystem.Colors.alertaRelleno,
        onError = GeoDesignSystem.Colors.textoSobreOscuro,

        outline = GeoDesignSystem.Colors.bordeDivisor
    )

/**
 * Wrap the composable tree in this so Material components read the selected scheme from
 * MaterialTheme.
 */
@Composable
fun GeoDriverTheme(
    content: @Composable () -> Unit
) {
    // Reading modoDia, a snapshot state, during composition makes this recompose when the flag
    // changes, and the getter then builds the other scheme.
    MaterialTheme(
        colorScheme = if (TemaApp.modoDia) EsquemaClaro else EsquemaOscuro,
        content = content
    )
}
