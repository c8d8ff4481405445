package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.navigation.NavController
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.esPantallaAnchaGeo
import com.example.geodriver.ui.theme.margenLateralGeo
import kotlinx.coroutines.delay

// ── Tipografía digital ───────────────────────────────────────────────────────
private val Digital7: FontFamily = GeoDesignSystem.Typography.digital

// ════════════════════════════════════════════════════════════════════════════
// PANTALLA PRINCIPAL
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun TaximetroScreen(navController: NavController) {
    val estado            by TaximetroEngine.estado.collectAsState()
    // Reads the shared tab before the effect below resets it, because effects run after the first
    // composition. Returning here opens the saved tab once, and later entries start on Carrera.
    var pestana           by remember { mutableIntStateOf(PantallaActual.pestanaTaximetro.value) }
    // Reset a pestaña Carrera.
    LaunchedEffect(Unit) { PantallaActual.pestanaTaximetro.value = 0 }
    val margen            = margenLateralGeo()
    val esTablet          = esPantallaAnchaGeo()
    // This is true for every state except DETENIDO, including ones where the speed stays at 0.
    val enCarrera         = estado.estado != EstadoTaximetro.DETENIDO

    // ── Velocidad real desde el GPS ──────────────────────────────────────────
    var velocidadKmh by remember { mutableIntStateOf(0) }
    // Keyed on the state, so every change cancels the polling loop. Any state other than
    // EN_CARRERA shows 0 km/h and stops polling.
    LaunchedEffect(estado.estado) {
        if (estado.estado != EstadoTaximetro.EN_CARRERA) {
            velocidadKmh = 0
            return@LaunchedEffect
        }
        // Se relanza cuando cambia el estado, así que el bucle no lo vuelve a comprobar.
        while (true) {
            // With no fix yet, the speed falls back to 0.
            val ms = GeoLocationManager.ultimaUbicacion?.speed ?: 0f
            // Converts m/s to km/h and truncates, e.g. 10.4 m/s gives 37.44, shown as 37.
            velocidadKmh = (ms * 3.6f).toInt().coerceAtLeast(0)
            delay(1_000L)
        }
    }

    val fondoPantalla = GeoDesignSystem.Colors.fondoPantalla

    Scaffold(
        bottomBar      = { BottomNavBar(navController, "taximetro") },
        containerColor = fondoPantalla,
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = margen),
            verticalArrangement = Arrangement.Top,
        ) {

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 1 ── Panel instrumento (tablero de avión) ─────────────────────
            PanelInstrumento(estado, enCarrera, esTablet, velocidadKmh)

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 2 ── Pestañas ─────────────────────────────────────────────────
            Pestanas(pestana) { pestana = it }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 3 ── Contenido según pestaña ───────────────────────────────────
            when (pestana) {
                0 -> PestanaCarrera(estado, navController)
                1 -> PestanaResumen(estado, navController)
                2 -> PestanaHistorial()
            }
        }
    }
}
