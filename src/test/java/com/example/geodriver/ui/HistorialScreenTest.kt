/*
 * Tests the earnings history screen under Robolectric with native graphics, seeding the ride
 * database directly and then checking both the semantics tree and the rendered pixels. The test
 * saves a data-owner phone through TokenManager and fills the carrera DAO with rides for that
 * owner and for another one. It then sets the screen as content and checks the totals, the day's
 * list and the strip of day chips. chip scrolls the strip until a clickable node with the day
 * number is in view. marcado draws the whole window into a bitmap and looks for a green pixel in
 * the lower half of that chip.
 */
package com.example.geodriver.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.CarreraEntity
import com.example.geodriver.data.GeoDriverDatabase
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The earnings screen over the driver's saved rides. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp-mdpi")
class HistorialScreenTest {

    /**
     * The rule hosts the content in a bare ComponentActivity, and marcado later draws that
     * activity's window decorView.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a ride with a fixed hour and distance, storing the date as LocalDate.toString writes
     * it (year-month-day). tomado = false marks a ride that was not taken. The default dueno is
     * the same phone the test saves as data owner, so rides only leave that owner when a test
     * passes another phone.
     */
    private fun carrera(fecha: LocalDate, barrio: String, valor: Long, tomado: Boolean = true, dueno: String = "3001112233") =
        CarreraEntity(barrio = barrio, hora = "10:00", fecha = fecha.toString(), km = "3.0 km", tomado = tomado, valorCOP = valor, duenoTelefono = dueno)

    /** The chip of day [d] in the strip, brought into view. */
    private fun chip(d: Int): SemanticsNodeInteraction {
        // Index 1 takes the second node that has a scroll-to-node action, used here as the day
        // strip, so adding or reordering scrollable containers changes what this points at.
        // Requiring a click action keeps plain text nodes that read only the day number out of the
        // match.
        compose.onAllNodes(hasScrollToNodeAction())[1].performScrollToNode(hasText("$d") and hasClickAction())
        // After the scroll the same matcher must find exactly one node, because onNode fails when
        // two clickable nodes carry the same day number.
        return compose.onNode(hasText("$d") and hasClickAction())
    }

    /** Whether the chip shows the green dot of a day with earnings (drawn below its number). */
    private fun marcado(d: Int): Boolean {
        // boundsInWindow is in window pixels, the same coordinate space as the decorView bitmap
        // drawn below, so its values index the bitmap directly.
        val r = chip(d).fetchSemanticsNode().boundsInWindow
        val vista = compose.activity.window.decorView
        // Renders the full decorView into a fresh ARGB bitmap. NATIVE graphics mode is what makes
        // the drawn pixels real.
        val bmp = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888).also { vista.draw(Canvas(it)) }
        // Scans every column of the chip and the rows from its vertical centre down to its bottom,
        // where the dot sits. A pixel counts as green when green beats red by more than 60 and
        // also beats blue: (40,160,60) passes, while a grey (128,128,128) fails. any returns at
        // the first hit.
        return (r.left.toInt() until r.right.toInt()).any { x ->
            (r.center.y.toInt() until r.bottom.toInt()).any { y ->
                bmp.getPixel(x, y).let { Color.green(it) > Color.red(it) + 60 && Color.green(it) > Color.blue(it) }
            }
        }
    }

    @Test fun muestraLosTotalesLaTiraMarcaLosDiasConGananciasYElegirUnDiaMuestraSusCarreras() {
        // Sets the owner phone the screen filters by. The ride with duenoTelefono 3109998877 must
        // therefore stay out of both the totals and the list.
        TokenManager.guardarDuenoDatos(app, "3001112233")
        val hoy = LocalDate.now()
        runBlocking {
            GeoDriverDatabase.getInstance(app).carreraDao().run {
                // Wipes rows left by earlier tests so only the five rides below exist. Forty days
                // back is always in an earlier month and outside this week.
                limpiarTodo()
                insertar(carrera(hoy, "Laureles", 10_000))
                insertar(carrera(hoy, "Granada", 5_000))
                insertar(carrera(hoy, "Berlín", 0, tomado = false))
                insertar(carrera(hoy, "Otro conductor", 99_000, dueno = "3109998877"))
                insertar(carrera(hoy.minusDays(40), "Centenario", 3_000))
            }
        }
        // The view model comes from viewModel() at composition time. All rows are already
        // inserted, but they load asynchronously, hence the waits below.
        compose.setContent { HistorialScreen(viewModel(), rememberNavController()) }

        // Today, this week and this month: only the driver's own rides taken today count.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$15.000").fetchSemanticsNodes().size == 3 }
        // Three $15.000 labels for today, week and month come from 10,000 + 5,000. Counting the
        // untaken 0 ride, the other owner's 99,000 or the old 3,000 would change that figure.
        // Today's list still shows the untaken ride, labelled No tomada, while the other owner's
        // ride never appears.
        compose.onNodeWithText("Laureles").assertExists()
        compose.onNodeWithText("No tomada").assertExists()
        compose.onNodeWithText("Otro conductor").assertDoesNotExist()

        // Another day of the month, with no rides: its list is empty, and today's chip, no longer
        // selected, shows the earnings mark that the other day lacks.
        val otro = if (hoy.dayOfMonth == 1) 2 else 1
        // otro is 1, or 2 when today is the 1st, so the click always selects a day of this month
        // other than today, and that day has no seeded rides.
        chip(otro).performClick()
        // Sin carreras is the empty-list text. Waiting for it confirms the new selection before
        // Laureles is checked as gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sin carreras").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Laureles").assertDoesNotExist()
        // Today's chip must keep its earnings mark even when it is not the selected chip.
        assertTrue(marcado(hoy.dayOfMonth))
        // Day 3, or 4 when today is the 3rd, is never today or otro and has no rides, so it must
        // show no mark.
        assertFalse(marcado(if (hoy.dayOfMonth == 3) 4 else 3))

        // Selecting today again brings its rides back; Granada exists only in today's list.
        chip(hoy.dayOfMonth).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Granada").fetchSemanticsNodes().isNotEmpty() }
    }
}
