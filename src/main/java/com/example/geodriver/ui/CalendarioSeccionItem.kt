/*
 * Shows the "Calendario" section header with the selected month and year, plus a rounded calendar
 * button that opens the full-month view by setting the shared flag `mostrarCalendario`. The caller
 * owns all three state holders and resets the flag.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
internal fun LazyItemScope.CalendarioSeccionItem(
    calMes: MutableIntState,
    calAnio: MutableIntState,
    mostrarCalendario: MutableState<Boolean>
) {
    // Indexed by `calMes`, so the month must be zero-based in 0..11, e.g. 0 gives "Enero" and 11
    // gives "Diciembre". Any other value throws IndexOutOfBoundsException when the title is built.
    val nombresMes = listOf("Enero","Febrero","Marzo","Abril","Mayo","Junio",
        "Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre")

    TituloSeccionHist("Calendario") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reading `intValue` on both states here makes this text recompose whenever the caller
            // changes the month or year.
            Text(
                "${nombresMes[calMes.intValue]} ${calAnio.intValue}",
                color      = GeoDesignSystem.Colors.textoPrincipal,
                fontSize   = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // `clip` comes before `background` so the fill takes the rounded shape. The click only
            // ever sets the flag to true and never closes the view.
            Box(
                modifier = Modifier.size(GeoDesignSystem.Spacing.minTouchTarget).clip(RoundedCornerShape(11.dp))
                    .background(GeoDesignSystem.Colors.infoFondo)
                    .clickable { mostrarCalendario.value = true },
                contentAlignment = Alignment.Center
            ) {
                // The content description lets accessibility services announce the icon-only
                // button.
                Icon(Icons.Default.CalendarMonth, contentDescription = "Ver mes completo",
                    modifier = Modifier.size(18.dp), tint = GeoDesignSystem.Colors.info)
            }
        }
    }
}
