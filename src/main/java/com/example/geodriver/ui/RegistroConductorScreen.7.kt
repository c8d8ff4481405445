package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Label on the left, value pushed to the right edge; mono switches the value to a monospace font.
 */
@Composable
private fun FilaConfirmacion(etiqueta: String, valor: String, mono: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(etiqueta, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 13.sp)
        // Keeps a fixed gap so a long value never touches the label.
        Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
        // One line with an ellipsis, so long values never make the row taller.
        Text(valor, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun EtiquetaGrupo(texto: String) {
    // uppercase() ignores the device locale, so titles render the same in every language.
    Text(
        texto.uppercase(),
        modifier = Modifier.padding(bottom = GeoDesignSystem.Spacing.chico),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )
}
