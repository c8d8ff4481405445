package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.example.geodriver.api.TokenManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoDosColumnas
import com.example.geodriver.ui.theme.margenLateralGeo

// The profile screen: gathers the driver's fields, builds the initials, and lays
// out the scaffold with the bottom bar and the two profile columns.
@Composable
fun PerfilScreen(authViewModel: AuthViewModel, navController: NavController) {
    val context = LocalContext.current
    val margenLateral = margenLateralGeo()

    // Each field is collected as state, so any emission from the view model recomposes the screen,
    // including the initials derived below.
    val nombre   by authViewModel.nombreDriver.collectAsState()
    val telefono by authViewModel.telefonoDriver.collectAsState()
    val placa    by authViewModel.placaDriver.collectAsState()
    val color    by authViewModel.colorDriver.collectAsState()

    // Up to two initials from the first words of the name, "NA" when none
    val iniciales = nombre.split(" ").take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("").ifEmpty { "NA" }
    // This is read once per composition from the token store, not collected as state, so it
    // changes here only when the screen recomposes.
    val esSuperAdmin = TokenManager.esSuperAdmin(context)

    Scaffold(
        containerColor = GeoDesignSystem.Colors.fondoPantalla,
        bottomBar = {
            BottomNavBar(navController, "perfil")
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
                .verticalScroll(rememberScrollState())
                .padding(horizontal = margenLateral),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the bottom inset comes from the scaffold. The status-bar gap is a spacer inside
            // the scroll, so it scrolls away with the content instead of staying fixed.
            Spacer(Modifier.statusBarsPadding())
            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            Text(
                text  = "Mi perfil",
                style = GeoDesignSystem.Typography.tituloPantalla
            )

            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            GeoDosColumnas(
                izquierda = perfilDatosContent(
                    iniciales = iniciales,
                    nombre = nombre, telefono = telefono,
                    placa = placa, color = color
                ),
                derecha = perfilAccionesContent(
                    navController = navController,
                    esSuperAdmin = esSuperAdmin,
                    context = context,
                    authViewModel = authViewModel
                )
            )
                                    // Trailing space so the last items do not end flush at the
                                    // bottom of the scroll.
                                    Spacer(Modifier.height(GeoDesignSystem.Spacing.extraLargo))
        }
    }
}
