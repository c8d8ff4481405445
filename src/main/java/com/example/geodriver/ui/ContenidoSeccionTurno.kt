package com.example.geodriver.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun AnimatedVisibilityScope.ContenidoSeccionTurno(
    altoMapaGrande  : Dp,
    alternarConexion: () -> Unit,
    navController   : NavController
) {
    Column {
        TituloSeccion("Tu ubicación")
        // Height comes from the caller as altoMapaGrande; tapping the mini map navigates to the
        // "mapa" route.
        MiniMapaHome(
            modifier = Modifier
                .fillMaxWidth()
                .height(altoMapaGrande)
                ,
            onClick  = { navController.navigate("mapa") }
        )

        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

        TituloSeccion("Tu turno")
        // alternarConexion is passed through unchanged; this section keeps no connection state.
        TarjetaIniciarTurno(alAlternar = alternarConexion)
    }
}
