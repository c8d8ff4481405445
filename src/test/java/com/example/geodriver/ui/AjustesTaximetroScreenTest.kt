/*
 * Opens the fare settings route with seven fares preset in DriverPreferences. It edits the fields
 * by position and checks three things: validation, the simulator's total for a 3 km, 10 min ride,
 * and saving. After a save the new values are checked in four places: the backend's tarifa, the
 * preferences, TarifaArmenia's static fields and a ride started on TaximetroEngine. A field that
 * fails validation turns the save button into "Hay datos por corregir", and nothing is stored.
 */
package com.example.geodriver.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fare settings: editing, checking, the 3 km / 10 min simulator, and saving to the phone, the meter and the backend. */
@RunWith(RobolectricTestRunner::class)
class AjustesTaximetroScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun abrir() {
        // The fares are given in the order the fields use: banderazo, mínimo, per km, per minute,
        // fin de período, domicilio and nocturno.
        runBlocking { DriverPreferences(compose.activity).guardarTarifas(2000.0, 6000.0, 1500.0, 165.0, 4000.0, 4000.0, 500.0) }
        compose.setContent { PantallasPerfil(rememberNavController(), "ajustes_taximetro") }
        // The per-minute value 165.0 appearing shows that the stored fares have reached the
        // fields.
        compose.esperar { compose.onAllNodesWithText("165.0").fetchSemanticsNodes().isNotEmpty() }
    }

    // Banderazo, mínimo, por km, por minuto, fin de período, domicilio, nocturno.
    private fun campo(i: Int) = compose.onAllNodes(hasSetTextAction())[i].performScrollTo()

    @Test fun guardaLasSieteTarifas() {
        entrarComo("SUPER_ADMIN", "3008880001")
        abrir()
        // Index i follows the field order listed above campo, so each value lands in its fare.
        listOf("3000", "8000", "2000", "200", "4500", "4600", "700").forEachIndexed { i, v -> campo(i).performTextReplacement(v) }
        // 3000 + 3 km × 2000 + 10 min × 200
        compose.onNodeWithText("$11.000").performScrollTo()

        compose.onNodeWithText("Guardar tarifas").performClick()
        val backend = StandIns.backend
        // Waits until recargoNocturno reads 700, the value typed into the last field.
        compose.esperar { backend.tarifa.recargoNocturno == 700 }
        // The backend holds whole numbers, so the Double fares arrive as Ints.
        assertEquals(listOf(3000, 8000, 2000, 200, 4500, 4600, 700), backend.tarifa.run {
            listOf(banderazo, minimo, porKm, porMinuto, recargoFp, recargoDomicilio, recargoNocturno) })
        compose.esperar { compose.onAllNodesWithText("Todo guardado").fetchSemanticsNodes().isNotEmpty() }
        // The preferences keep banderazo as text, "3000.0".
        assertEquals("3000.0", runBlocking { DriverPreferences(compose.activity).banderazoFlow.first() })
        assertEquals(4600.0, TarifaArmenia.RECARGO_DOMICILIO, 0.0)

        TaximetroEngine.iniciarCarrera()
        // estado is read before finalizar. At that point the value less surcharges is the new
        // banderazo of 3000, with no minimum applied.
        val carrera = TaximetroEngine.estado.value
        TaximetroEngine.finalizar()
        assertEquals(3000.0, carrera.valorTotal - carrera.recargos, 0.0)
    }

    @Test fun rechazaUnMinimoMenorQueElBanderazo() {
        abrir()
        // A minimum of 1000 is below the banderazo of 2000, so the error appears.
        campo(1).performTextReplacement("1000")
        compose.onNodeWithText("El mínimo no puede ser menor que el banderazo").assertExists()
        compose.onNodeWithText("Hay datos por corregir").performClick()
        // The blocked save leaves minimoFlow at the preset "6000.0".
        assertEquals("6000.0", runBlocking { DriverPreferences(compose.activity).minimoFlow.first() })
    }

    @Test fun elSimuladorCobraElMinimoCuandoLaCarreraQuedaDebajo() {
        abrir()
        campo(1).performTextReplacement("10000")
        // 2000 + 3 × 1500 + 10 × 165 = 8150, under the minimum
        compose.onNodeWithText("$10.000").performScrollTo()
        compose.onNodeWithText("Daría $8.150, así que se cobra el mínimo").assertExists()
    }
}
