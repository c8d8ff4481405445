package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

private val Digital7 = GeoDesignSystem.Typography.digital

@Composable
/** Tarjeta estándar para los resúmenes del taxímetro. */
private fun TarjetaResumen(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill follows the card's rounded shape. The
    // border uses the same shape so the outline matches the clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.tarjeta
            )
            .padding(GeoDesignSystem.Spacing.estandar),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun DivisorResumen() {
    // Uses the same thickness and colour as the card border, so dividers match the card outline.
    Box(
        Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

@Composable
private fun MetricaLCD(valor: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxLines = 1 keeps the LCD reading on one line; a value that is too wide gets cut off
        // instead of wrapping.
        Text(
            valor,
            color = Instrumento.texto,
            fontSize = 20.sp,
            fontFamily = Digital7,
            letterSpacing = 1.sp,
            maxLines = 1
        )
        Text(
            label,
            color = Instrumento.textoTenue,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
            maxLines = 1
        )
    }
}

/**
 * Only the value takes the color argument; the label always uses the secondary text colour.
 */
@Composable
private fun FilaResumen(
    label: String,
    valor: String,
    color: Color = GeoDesignSystem.Colors.textoPrincipal
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the label take whatever width is left, so the value keeps its natural
        // width and stays at the right edge. A long label wraps instead of pushing the value out.
        Text(
            label,
            color = GeoDesignSystem.Colors.textoSecundario,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            valor,
            color = color,
            fontSize = 17.sp,
            fontFamily = Digital7
        )
    }
}
