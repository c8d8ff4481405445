/*
 * Drives the welcome, registration and login composables under Robolectric in a 400×800 dp window,
 * recording where each screen navigates in destino rather than running real navigation. Each test
 * sets one composable directly on a bare ComponentActivity and finds fields and buttons by their
 * visible text. It then checks destino, the messages on screen, or the profile the backend returns
 * through ApiClient. The registration and login screens share one AuthViewModel built over the
 * test Application. Their asynchronous work is awaited with esperar, which alternates draining the
 * main looper with Compose idling.
 */
package com.example.geodriver.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** Welcome, registration and login as the NavHost shows them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AccesoScreensTest {

    /**
     * The activity rule gives access to compose.activity, which the WhatsApp test needs to read
     * the intent recorded by shadowOf.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance takes the backend from StandIns.iniciar() when it is built. Tests seed
     * accounts with registrarConductor and block them with bloquear, without going through the UI.
     */
    private val backend = StandIns.iniciar().backend
    private val vm = AuthViewModel(app)
    /**
     * An empty string means no navigation callback has fired; claveIncorrectaMuestraSuMensaje
     * relies on it staying empty.
     */
    private var destino = ""

    private fun esperar(cond: () -> Boolean) {
        // Up to 400 rounds with 25 ms sleeps, about 10 seconds in all. Each round idles the paused
        // main looper and then Compose before checking, so even a condition that is already true
        // gets one idle pass.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timeout")
    }

    /**
     * onNodeWithText fails when zero or several nodes match, so each label used here must be
     * unique on screen.
     */
    private fun texto(t: String) = compose.onNodeWithText(t)

    /**
     * The callbacks write destino synchronously, so no waiting is needed.
     */
    @Test fun bienvenidaLlevaALoginYARegistro() {
        compose.setContent { WelcomeScreen(onNavigateToLogin = { destino = "login" }, onNavigateToRegistro = { destino = "registro" }) }
        texto("Iniciá sesión").performClick()
        assertEquals("login", destino)
        texto("Crear cuenta").performClick()
        assertEquals("registro", destino)
    }

    /**
     * Only a successful registration writes "home"; going back is a no-op.
     */
    private fun registro() = compose.setContent { RegistroConductorScreen(vm, onLoginSuccess = { destino = "home" }, onNavigateBack = {}) }

    /**
     * Three steps: personal data, the vehicle, then a summary with the password.
     */
    @Test fun registroEnTresPasosCreaLaCuenta() {
        registro()
        texto("Nombres").performTextInput("Ana")
        texto("Apellidos").performTextInput("Ruiz")
        texto("Teléfono celular").performTextInput("3200000001")
        texto("Continuar").performClick()
        texto("Tu vehículo").assertExists()
        texto("Placa del vehículo").performTextInput("abc123")
        // Dropdowns are opened by clicking their label and then the option text.
        texto("Marca del vehículo").performClick(); texto("Toyota").performClick()
        texto("Línea o modelo del vehículo").performTextInput("Corolla")
        val anio = Calendar.getInstance().get(Calendar.YEAR).toString()
        // The current year is expected in the year list; performScrollTo brings it into view
        // inside its scrollable list before the click.
        texto("Año del modelo").performClick(); texto(anio).performScrollTo().performClick()
        texto("Color del vehículo").performClick(); texto("Blanco").performClick()
        texto("Continuar").performClick()
        texto("Ana Ruiz").assertExists()  // the summary
        texto("Toyota Corolla $anio").assertExists()
        texto("Mínimo 6 caracteres").performTextInput("clave123")
        // Account creation is asynchronous, so the test waits for onLoginSuccess instead of
        // asserting right away.
        texto("Crear mi cuenta").performClick()
        esperar { destino == "home" }
        val perfil = runBlocking { ApiClient.conductores.miPerfil() }
        // The plate typed as "abc123" comes back as "ABC123", so it is uppercased on its way to
        // the backend.
        assertEquals(listOf("Ana Ruiz", "ABC123", "Blanco"), listOf(perfil.nombre, perfil.placa, perfil.colorVehiculo))
    }

    /**
     * Only Nombres is filled in. The apellido error appears, and the first step's title is still
     * shown, so the step did not advance.
     */
    @Test fun campoFaltanteDetieneElPaso() {
        registro()
        texto("Nombres").performTextInput("Ana")
        texto("Continuar").performClick()
        texto("Escribí el apellido").assertExists()
        texto("¿Quién sos?").assertExists()
    }

    private fun entrar(tel: String, clave: String) {
        compose.setContent { LoginScreen(vm, onLoginSuccess = { destino = "home" }, onNavigateToRegistro = {}) }
        // Text fields are taken by position: the first is the phone and the second the password. A
        // new field above them would shift these indices.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(tel)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(clave)
        texto("Iniciar sesión").performClick()
    }

    @Test fun loginCorrectoLlegaAHome() {
        backend.registrarConductor("Beto", "3200000002", "clave2")
        entrar("3200000002", "clave2")
        esperar { destino == "home" }
    }

    @Test fun claveIncorrectaMuestraSuMensaje() {
        backend.registrarConductor("Caro", "3200000003", "clave3")
        entrar("3200000003", "otra")
        // fetchSemanticsNodes on onAllNodes returns an empty list instead of failing, so the
        // message can be polled until it appears.
        esperar { compose.onAllNodes(hasText("Teléfono o contraseña incorrectos")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("", destino)
    }

    @Test fun bloqueadoVeElDialogo() {
        backend.registrarConductor("Dani", "3200000004", "clave4")
        backend.bloquear("3200000004", "Tu cuenta está suspendida")
        entrar("3200000004", "clave4")
        esperar { compose.onAllNodes(hasText("Cuenta suspendida")).fetchSemanticsNodes().isNotEmpty() }
        // The dialog shows the reason given to bloquear, under its own title.
        texto("Tu cuenta está suspendida").assertExists()
    }

    @Test fun olvidoLaClaveAbreWhatsApp() {
        compose.setContent { LoginScreen(vm, onLoginSuccess = {}, onNavigateToRegistro = {}) }
        texto("¿Olvidaste tu contraseña?").performClick()
        // Robolectric records the started activity instead of launching it. Only the wa.me prefix
        // up to text= is checked, and the message body is left unchecked.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://wa.me/573000000000?text="))
    }
}
