/*
 * Lays out two equal-width monthly metric tiles side by side: the average ticket formatted by
 * TaximetroEngine, and the month's ride count.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
internal fun LazyItemScope.MetricasMesItem(ticketPromedio: Long, carrerasMesActual: State<Int?>) {
    // `Alignment.Top` keeps both tiles aligned at their top edge if their heights differ.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio), verticalAlignment = Alignment.Top) {
        // `weight(1f)` on both tiles splits the row width evenly. The Long is converted to Double
        // only because `formatearValor` takes a Double.
        MetricaMes(TaximetroEngine.formatearValor(ticketPromedio.toDouble()), "Ticket promedio", Icons.Default.Receipt, GeoDesignSystem.Colors.exito, GeoDesignSystem.Colors.primarioFondo, Modifier.weight(1f))
        // A null ride count is displayed as "0".
        MetricaMes((carrerasMesActual.value ?: 0).toString(), "Carreras del mes", Icons.Default.DirectionsCar, GeoDesignSystem.Colors.info, GeoDesignSystem.Colors.infoFondo, Modifier.weight(1f))
    }
}
