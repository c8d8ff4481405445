/*
 * Supplies two composable slot values for a search field: a placeholder prompt in the muted text
 * color and a search icon tinted with the primary color, with no content description.
 */
package com.example.geodriver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * As object properties, each lambda is built once and shared across every use.
 */
object CampoBusquedaMapa {

    /**
     * Texto de búsqueda
     */
    internal val texto: @Composable () -> Unit = {
        Text(
            text = "¿A dónde vamos?",
            color = GeoDesignSystem.Colors.textoMuteado
        )
    }

    /**
     * Ícono de búsqueda
     */
    internal val icono: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = GeoDesignSystem.Colors.primario
        )
    }
}
