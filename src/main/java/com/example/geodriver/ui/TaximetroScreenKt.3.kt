package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

internal val Digital7 = GeoDesignSystem.Typography.digital

/** Muestra el total en una fila con la etiqueta a la izquierda y el importe a la derecha. */
@Composable
private fun FilaTotal(valor: String) {
    // SpaceBetween puts the label at the left edge and the amount at the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "TOTAL",
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            letterSpacing = 1.3.sp
        )
        Text(
            text = valor,
            color = GeoDesignSystem.Colors.exito,
            fontFamily = Digital7,
            fontSize = 30.sp
        )
    }
}

/** Chip de recargo con acciones al tocar y al mantener pulsado. */
@Composable
private fun ChipRecargo(
    icono: ImageVector,
    label: String,
    monto: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
    onLong: () -> Unit
) {
    // Active chips use amber fill, border and content; inactive ones use neutral surface colors.
    val colorFondo = if (activo) GeoDesignSystem.Colors.ambarClaro else GeoDesignSystem.Colors.superficieAlta
    val colorBorde = if (activo) GeoDesignSystem.Colors.ambar else GeoDesignSystem.Colors.bordeDivisor
    val colorContenido = if (activo) GeoDesignSystem.Colors.ambar else GeoDesignSystem.Colors.textoSecundario

    Column(
        modifier = modifier
            .clip(GeoDesignSystem.Shapes.boton)
            .background(colorFondo)
            .border(width = if (activo) 2.dp else 1.dp, color = colorBorde, shape = GeoDesignSystem.Shapes.boton)
            .combinedClickable(onClick = onTap, onLongClick = onLong)
            .padding(horizontal = 6.dp, vertical = GeoDesignSystem.Spacing.medio),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            Icon(
                icono,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorContenido
            )
            // The check badge appears only while the surcharge is active.
            if (activo) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .offset(x = 5.dp, y = (-3).dp)
                        .clip(CircleShape)
                        .background(GeoDesignSystem.Colors.ambar),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(8.dp),
                        tint = GeoDesignSystem.Colors.sobrePlaca
                    )
                }
            }
        }
        Text(
            text = label,
            color = colorContenido,
            fontWeight = if (activo) FontWeight.Bold else FontWeight.Medium,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = monto,
            color = colorContenido,
            fontFamily = Digital7,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
