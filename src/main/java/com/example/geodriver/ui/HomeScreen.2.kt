package com.example.geodriver.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlinx.coroutines.delay

@Composable
fun ListaServiciosTarjetas(context: Context, controller: NavController) {
    // Any change in the queue's card list recomposes this screen.
    val servicios by FloatingServiceQueue.tarjetasFlow.collectAsState()
    // Holds 0 until the first tick, about one second after the list first appears.
    val ahoraMs = remember { mutableStateOf(0L) }
    val tiempoActual = ahoraMs.value

    // Refreshes the clock once per second so the cards recompose
    LaunchedEffect(Unit) {
        // The loop ends only when this composable leaves the composition, which cancels the
        // effect.
        while (true) {
            delay(1000)
            ahoraMs.value = System.currentTimeMillis()
        }
    }

    // Newest arrivals come first.
    val serviciosOrdenados = servicios.sortedByDescending { it.horaLlegadaMs }

    TituloSeccion("Servicios") {
        if (serviciosOrdenados.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .clip(GeoDesignSystem.Shapes.pildora)
                    .background(GeoDesignSystem.Colors.primarioFondo)
                    .padding(horizontal = 9.dp, vertical = 2.dp)
            ) {
                Text(
                    text = serviciosOrdenados.size.toString(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = GeoDesignSystem.Colors.primarioTexto
                )
            }
        }
    }
    if (serviciosOrdenados.isEmpty()) {
        EstadoVacio(
            "Sin servicios por ahora",
            "Los servicios del grupo aparecerán acá apenas lleguen.",
            Icons.Default.NotificationsActive
        )
        // An empty list shows only the placeholder and skips the card column.
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        serviciosOrdenados.forEach { item ->
            val servicio = item.servicio
            // Keying by arrival time and order number keeps each card's own state tied to its
            // service when the list is re-sorted or entries are removed.
            key(item.horaLlegadaMs, servicio.numeroOrden) {
                TarjetaServicio(
                    pendiente = servicio,
                    horaLlegadaMs = item.horaLlegadaMs,
                    tick = tiempoActual,
                    onTomar = {
                        FloatingServiceQueue.tomarServicioInterno(context, servicio)
                    },
                    onRechazar = {
                        FloatingServiceQueue.rechazarServicioInterno(context, servicio)
                    },
                    onVerMapa = {
                        MapaGlobalState.setServicio(servicio)
                        controller.navigate("mapa")
                    }
                )
            }
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
        }
    }
}
@Composable
private fun TarjetaServicio(
    pendiente: ServicioPendiente,
    horaLlegadaMs: Long,
    tick: Long,
    onTomar: () -> Unit,
    onRechazar: () -> Unit,
    onVerMapa: () -> Unit
) {
    // Services with a request id or from GEODRIVER stay open longer
    val duracionSegundos = if (pendiente.solicitudId > 0 || pendiente.appOrigen == "GEODRIVER") 300 else 45
    // Counts whole seconds elapsed since arrival. Because the system clock is read here, the value
    // only advances when the changing tick recomposes this card. For example, 50 s after arrival
    // with a 45 s window, the card is no longer open.
    val tiempoRestante = ((System.currentTimeMillis() - horaLlegadaMs) / 1000).toInt()
    // A card counts as open while elapsed seconds stay below its window, either 300 or 45.
    val estaVigente = tiempoRestante < duracionSegundos

    DeslizarParaRechazar(
        estaVigente,
        onRechazar
    ) {
        TarjetaServicioContenido(
            pendiente,
            horaLlegadaMs,
            tick,
            onTomar,
            onVerMapa
        )
    }
}
