package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Taxi plate badge: country caption above the plate number.
@Composable
private fun PlacaTaxi(placa: String) {
    // Clip and border use the same 7.dp rounded shape, so the fill and the border follow the same
    // corners. Clip comes before background so the fill is rounded too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(GeoDesignSystem.Colors.placa)
            .border(
                1.5.dp,
                GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.45f),
                RoundedCornerShape(7.dp)
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "COLOMBIA",
            color = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.75f),
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp,
            modifier = Modifier.padding(top = 3.dp)
        )
        // The Column has no padding, so this padding sets the plate's width and margins. The
        // number is always shown uppercase whatever the input case.
        Text(
            text = placa.uppercase(),
            color = GeoDesignSystem.Colors.sobrePlaca,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 1.dp, bottom = 7.dp)
        )
    }
}

/**
 * Compact field: an icon and label row above a single-line value, left-aligned.
 */
@Composable
private fun DatoCompacto(
    icono: ImageVector,
    etiqueta: String,
    valor: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description leaves the icon out of accessibility; the label beside it
            // carries the meaning.
            Icon(icono, null, Modifier.size(14.dp), tint = GeoDesignSystem.Colors.info)
            Spacer(Modifier.width(5.dp))
            EtiquetaCampo(etiqueta)
        }
        Spacer(Modifier.height(3.dp))
        // Long values stay on one line and are cut off rather than wrapping.
        Text(valor, maxLines = 1, style = GeoDesignSystem.Typography.cuerpo)
    }
}

@Composable
private fun EtiquetaCampo(texto: String) {
    Text(
        texto.uppercase(),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.9.sp,
        maxLines = 1
    )
}
