/*
 * Opens the radar settings route of PantallasPerfil after presetting DriverPreferences to distance
 * mode, 3.5 km, 10 min and show-all off. It then changes every control, saves, and checks the
 * result in three places: the stored flows, the screen and MessageProcessor's static radar fields.
 * The sliders are driven through the SetProgress semantics action rather than by dragging.
 */
package com.example.geodriver.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.rememberNavController
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.data.DriverPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Radar settings: mode, radius or time, show all; saved and read back. */
@RunWith(RobolectricTestRunner::class)
class AjustesRadarScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Matches the one node with SetProgress, since onNode fails on several matches. After a mode
     * switch the same call reaches the time slider instead of the distance one.
     */
    private fun deslizarA(valor: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(valor) }

    /**
     * Polls through the rule's esperar until at least one node shows the text.
     */
    private fun esperarTexto(texto: String) =
        compose.esperar { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    @Test fun guardaModoRadioTiempoYMostrarTodos() {
        val prefs = DriverPreferences(compose.activity)
        // The values are stored before setContent so that the screen starts from them.
        runBlocking { prefs.guardarRadar("distancia", 3.5, 10, false) }
        compose.setContent { PantallasPerfil(rememberNavController(), "ajustes_radar") }
        // The distance heading appearing shows that the saved "distancia" mode was loaded.
        esperarTexto("RADIO MÁXIMO")

        deslizarA(5f)
        // The radius is shown as a Double, so 5f appears as "5.0".
        compose.onNodeWithText("5.0").assertExists()
        compose.onNodeWithText("Tiempo").performClick()
        compose.onNodeWithText("TIEMPO MÁXIMO").assertExists()
        deslizarA(15f)
        compose.onNodeWithText("Mostrar todos los servicios").performScrollTo().performClick()
        // Turning on show-all swaps the hint for this text.
        compose.onNodeWithText("Los ves todos, pero los lejanos no suenan").assertExists()
        compose.onNodeWithText("Guardar cambios").performClick()

        // Read back: the saved values come back into the screen, which then has nothing left to save.
        esperarTexto("Todo guardado")
        // The expected values are written as the text the four flows emit, so 5.0 is expected as
        // "5.0".
        assertEquals(listOf("tiempo", "5.0", "15", "true"), runBlocking {
            listOf(prefs.radarModoFlow.first(), prefs.radarDistanciaFlow.first(), prefs.radarTiempoFlow.first(), prefs.radarMostrarTodosFlow.first())
        })
        compose.onNodeWithText("15").assertExists()
        compose.onNodeWithText("Distancia").performScrollTo().performClick()
        // The distance value of 5.0 set before the switch to Tiempo survives both the mode changes
        // and the save.
        compose.onNodeWithText("5.0").assertExists()
        // Saving also pushes the values into MessageProcessor's static fields. A tolerance of 0.0
        // requires an exact match.
        assertEquals(5.0, MessageProcessor.radarDistanciaKm, 0.0)
        assertEquals("tiempo", MessageProcessor.radarModo)
    }
}
