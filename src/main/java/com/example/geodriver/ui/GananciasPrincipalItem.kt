/*
 * Unwraps the day, week and month earnings states and passes them, with the earnings map, to the
 * main earnings card.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.GananciasPrincipalItem(
    mapaGanancias: Map<String, Long>,
    ganHoy: State<Long?>,
    ganSemana: State<Long?>,
    ganMesActual: State<Long?>
) {
    // A null from any state, such as before data loads, is shown as 0L.
    TarjetaGananciaPrincipal(ganHoy.value ?: 0L, ganSemana.value ?: 0L, ganMesActual.value ?: 0L, mapaGanancias)
}
