/*
 * Renders a horizontally scrolling strip of day cells. Each cell shows a day label, a day number
 * and, when that day's earnings are positive, a small dot. The caller supplies the days, an
 * earnings map keyed by the same date string, and the selected date. Tapping a cell only reports
 * its date through the callback, so the highlight moves only when the caller passes a new selected
 * value.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Each Triple is read as day number, date key and day name, in that order. The date key must match
 * the form of both the mapaGanancias keys and diaSeleccionado, or lookups and selection fail
 * silently.
 */
@Composable
fun TiraDias(
    dias: List<Triple<Int, String, String>>,
    mapaGanancias: Map<String, Long>,
    diaSeleccionado: String,
    onDiaSeleccionado: (String) -> Unit
) {
    LazyRow {
        items(dias) { (dayNumber, fecha, nombreDia) ->
            val ganancia = mapaGanancias[fecha] ?: 0L
            // Selection is plain string equality, so duplicate dates in the list would all
            // highlight together.
            val seleccionado = fecha == diaSeleccionado
            // A missing date defaults to 0, and zero and negative amounts both count as no
            // earnings, so -500 shows no dot.
            val hayGanancia = ganancia > 0L

            // Clipping before background makes the fill follow the button shape. The selected cell
            // keeps a transparent border of the same width, so every cell stays the same size.
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(
                        if (seleccionado) GeoDesignSystem.Colors.primario
                        else GeoDesignSystem.Colors.superficieTarjeta
                    )
                    .border(
                        GeoDesignSystem.Size.bordeFino,
                        if (seleccionado) Color.Transparent else GeoDesignSystem.Colors.bordeDivisor,
                        GeoDesignSystem.Shapes.boton
                    )
                    .clickable { onDiaSeleccionado(fecha) }
                    .padding(vertical = GeoDesignSystem.Spacing.chico),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = nombreDia,
                    color = if (seleccionado)
                        GeoDesignSystem.Colors.textoSobreColor.copy(alpha = 0.7f)
                    else GeoDesignSystem.Colors.textoMuteado,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp
                )
                // The colour checks selection first and earnings second, so a selected day with
                // earnings still uses the on-colour text.
                Text(
                    text = "$dayNumber",
                    color = if (seleccionado) GeoDesignSystem.Colors.textoSobreColor
                    else if (hayGanancia) GeoDesignSystem.Colors.textoPrincipal
                    else GeoDesignSystem.Colors.textoMuteado,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(3.dp))
                // Punto indicador de los días con ganancias; si no hay, se reserva el mismo espacio
                if (hayGanancia) {
                    // When selected, the dot switches to the on-colour so it stays visible against
                    // the primary background.
                    Box(
                        Modifier.size(4.dp).clip(CircleShape)
                            .background(
                                if (seleccionado) GeoDesignSystem.Colors.textoSobreColor
                                else GeoDesignSystem.Colors.exito
                            )
                    )
                } else {
                    Spacer(Modifier.size(4.dp))
                }
            }
        }
    }
}
