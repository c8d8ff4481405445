/*
 * Shows the label for an update action button inside a row, in the primary colour and button
 * typography, with wording chosen from the download state.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun RowScope.BotonAccionTexto(
    descargando  : Boolean,
    errorDescarga: String?,
    puedeInstalar: Boolean
) {
    Text(
        text = when {
            descargando        -> "Descargando"
            errorDescarga != null -> "Reintentar"
            !puedeInstalar     -> "Permitir e instalar"
            else               -> "Actualizar"
        },
        color = GeoDesignSystem.Colors.primario,
        style = GeoDesignSystem.Typography.botonAccion,
    )
}
