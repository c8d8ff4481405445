/*
 * Robolectric UI tests of the profile screen. Each test logs in a driver of one role through
 * entrarComo, saves a profile in DriverPreferences, sets the daily ride counter and hosts
 * PantallasPerfil on the perfil route. It then checks the data shown, which settings links that
 * role gets, and where the NavHostController ends up after a click.
 */
package com.example.geodriver.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.ContadorDiario
import com.example.geodriver.data.DriverPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile: the driver's data, the settings links by role, and signing out. */
@RunWith(RobolectricTestRunner::class)
class PerfilScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Assigned only inside setContent in abrir, so reading it before abrir has run throws.
     */
    private lateinit var nav: NavHostController

    private fun abrir(rol: String, telefono: String) {
        entrarComo(rol, telefono)
        // The plate is saved in lower case; the test at 85 expects the screen to show it
        // upper-cased as WXY123.
        runBlocking { DriverPreferences(compose.activity).guardarPerfil("Ana Ruiz", telefono, "wxy123", "Amarillo", "clave") }
        // This count is what appears as "·  3 carreras hoy" at 87.
        ContadorDiario.serviciosTomados = 3
        compose.setContent { nav = rememberNavController(); PantallasPerfil(nav, "perfil") }
        // The profile loads asynchronously, so the checks wait until the driver's name has been
        // drawn.
        compose.esperar { compose.onAllNodesWithText("Ana Ruiz").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A CONDUCTOR sees neither the taximeter fares nor the new neighbourhoods link, but does reach
     * the radar settings.
     */
    @Test fun muestraLosDatosYAbreElRadar() {
        abrir("CONDUCTOR", "3007770001")
        compose.onNodeWithText("3007770001").assertExists()
        compose.onNodeWithText("WXY123").assertExists()
        compose.onNodeWithText("Amarillo").assertExists()
        compose.onNodeWithText("·  3 carreras hoy").assertExists()
        compose.onNodeWithText("Tarifas del taxímetro").assertDoesNotExist()
        compose.onNodeWithText("Ver barrios nuevos").assertDoesNotExist()

        // Scrolls first because the link may lie below the visible part of the list.
        compose.onNodeWithText("Ajustes del radar").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("ajustes_radar", nav.currentDestination?.route)
    }

    @Test fun elSuperAdminVeTarifasYBarriosNuevos() {
        abrir("SUPER_ADMIN", "3007770002")
        compose.onNodeWithText("Ver barrios nuevos").assertExists()
        compose.onNodeWithText("Tarifas del taxímetro").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("ajustes_taximetro", nav.currentDestination?.route)
    }

    /**
     * After signing out, the back stack must hold only welcome, so perfil has been popped rather
     * than left under it.
     */
    @Test fun cerrarSesionVuelveALaBienvenida() {
        abrir("CONDUCTOR", "3007770003")
        compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        compose.esperar { !TokenManager.haySesion(compose.activity) }
        assertEquals("welcome", nav.currentDestination?.route)
        assertEquals(listOf("welcome"), nav.currentBackStack.value.mapNotNull { it.destination.route })
    }
}
