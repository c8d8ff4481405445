package com.example.geodriver.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Home body shown inside an animated visibility transition; it reads each state holder here, so
 * the column recomposes when any of them changes.
 */
@Composable
internal fun AnimatedVisibilityScope.HomeScreenAnimatedContent(
    alternarConexion: () -> Unit,
    alternarDisponible: () -> Unit,
    navController: NavController,
    context: Context,
    disponibleState: MutableState<Boolean>,
    segundosConectadoState: MutableIntState,
    recibidasHoyState: State<Int?>,
    tomadasHoyState: State<Int?>
) {
    Column {
        val disponible = disponibleState.value
        val segundosConectado = segundosConectadoState.intValue
        // Counters may not be loaded yet; show zero until they are
        val recibidasHoy = recibidasHoyState.value ?: 0
        val tomadasHoy = tomadasHoyState.value ?: 0
        // BarraEstado gets only a callback for the map action, which navigates to the "mapa"
        // route, not the controller itself.
        BarraEstado(
            disponible,
            segundosConectado,
            recibidasHoy,
            tomadasHoy,
            alternarConexion,
            alternarDisponible,
            { navController.navigate("mapa") }
        )
        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
        TarjetaApartado(navController)
        ListaServiciosTarjetas(context, navController)
    }
}
