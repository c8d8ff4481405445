/*
 * Tests the home screen and the taximeter inside a two-route NavHost, against the StandIns backend
 * and the app's process-wide managers. Before each test, sesion registers a driver, logs in, and
 * saves the session, data owner and profile. It then cancels leftover backend requests, drops
 * queued cards, and resets connection, service, client, taximeter and update state, because these
 * objects outlive a single test. conTarjeta connects, adds one backend request and starts
 * SolicitudesSync so the request becomes a card, which tests then take, reject by swiping, or set
 * aside. esperar polls the UI and these objects until a condition holds, and parar stops polling
 * after each test.
 */
package com.example.geodriver.ui

import android.app.Application
import android.location.Location
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.api.TomarSolicitudRequest
import com.example.geodriver.core.ActualizacionManager
import com.example.geodriver.core.ClienteEnCurso
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.EstadoDescarga
import com.example.geodriver.core.EstadoServicio
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SolicitudesSync
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Home and the taximeter as the NavHost shows them: the shift, the request cards, a ride, the update prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeScreenTest {

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance per test, so StandIns.iniciar() runs once for each test. Its
     * backend is where the driver is registered and where requests are added and read back.
     */
    private val backend = StandIns.iniciar().backend

    @Before fun sesion() {
        backend.registrarConductor("Ana Gómez", "3009990001", "clave")
        // Logs in through ApiClient as the driver just registered and saves the response as the
        // session.
        TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3009990001", "clave")) })
        // Rides the taximeter saves are later read back with ultimasCarreras for this same phone.
        TokenManager.guardarDuenoDatos(app, "3009990001")
        // The saved profile name is where the home screen's greeting comes from; the first test
        // checks for the first name alone.
        runBlocking { DriverPreferences(app).guardarPerfil("Ana Gómez", "3009990001", "", "", "clave") }
        // Requests and cards left by other tests would show up here too.
        runBlocking { ApiClient.carreras.solicitudesPendientes() }.forEach { backend.cancelarComoCliente(it.codigo) }
        // Removes each card in the current snapshot by its order number, so no card from another
        // test is on screen.
        FloatingServiceQueue.tarjetasFlow.value.forEach { FloatingServiceQueue.quitarTarjetaPorCodigo(it.servicio.numeroOrden) }
        ConexionManager.desconectar(app)
        // Clears the current service, drops any set-aside one and ends the client link, so every
        // test starts with no ride under way.
        ServicioEnCursoManager.limpiar(); ServicioEnCursoManager.soltarEnEspera(); ClienteEnCurso.terminar()
        TaximetroEngine.cambioCompleto()
        // No update is offered unless a test raises StandIns.actualizaciones.versionCode.
        ActualizacionManager.disponible.value = null
    }

    /**
     * Stops the polling conTarjeta starts and puts versionCode back to 1, since the update test
     * raises it to 2.
     */
    @After fun parar() { SolicitudesSync.detener(); StandIns.actualizaciones.versionCode = 1 }

    /**
     * Both routes share one AuthViewModel, created once above the NavHost. The start destination
     * is home.
     */
    private fun abrir() = compose.setContent {
        val nav = rememberNavController()
        val vm: AuthViewModel = viewModel()
        NavHost(nav, "home") {
            composable("home") { HomeScreen(vm, nav) }
            composable("taximetro") { TaximetroScreen(nav) }
        }
    }

    /**
     * Each round lets compose go idle before checking cond, so recompositions caused by changes in
     * the managers are finished first. 200 rounds with 50 ms sleeps allow about ten seconds plus
     * idling time before "timeout" is thrown.
     */
    private fun esperar(cond: () -> Boolean) {
        repeat(200) { compose.waitForIdle(); if (cond()) return; Thread.sleep(50) }
        throw AssertionError("timeout")
    }

    /**
     * True when at least one node's text is exactly texto.
     */
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    /** Opens Home connected with one backend request [destino] shown as a card; returns its code. */
    private fun conTarjeta(destino: String, telefono: String = "3105550101"): String {
        abrir()
        // Connects before the request exists, so the card can only come from the sync started
        // afterwards.
        compose.onNodeWithText("Conectar").performClick()
        val codigo = backend.agregarSolicitud(destino, textoOriginal = "Pasar por $destino", clienteTelefono = telefono)
        // Sync fetches the pending request and turns it into a card showing destino.
        SolicitudesSync.iniciar(app)
        esperar { hay(destino) }
        return codigo
    }

    /**
     * Before connecting, the screen shows the first name and $0. Connecting switches the header to
     * CONECTADO and sets ConexionManager.estaConectado.
     */
    @Test fun turnoSeConectaCambiaDeEstadoYSeDesconecta() {
        abrir()
        compose.onNodeWithText("Ana").assertExists()
        compose.onNodeWithText("$0").assertExists()
        compose.onNodeWithText("Conectar").performClick()
        compose.onNodeWithText("CONECTADO").assertExists()
        assertTrue(ConexionManager.estaConectado)

        // Ocupado pauses the driver, which clears MessageProcessor.disponible; Libre turns it back
        // to Disponible.
        compose.onNodeWithText("Ocupado").performClick()
        compose.onNodeWithText("En pausa").assertExists()
        assertFalse(MessageProcessor.disponible)
        compose.onNodeWithText("Libre").performClick()
        compose.onNodeWithText("Disponible").assertExists()

        // Tapping the En línea control ends the shift: Iniciar turno is offered again and the
        // connection is off.
        compose.onNodeWithText("En línea").performClick()
        compose.onNodeWithText("Iniciar turno").assertExists()
        assertFalse(ConexionManager.estaConectado)
    }

    @Test fun tomarSeHaceEnElBackend() {
        val codigo = conTarjeta("Barrio Uno")
        // performScrollTo brings the card's button into the 800dp window before the click.
        compose.onNodeWithText("Tomar servicio").performScrollTo().performClick()
        // Taking happens asynchronously. Once the current service carries the card's order number,
        // the backend ride reads ACEPTADA and the card is gone.
        esperar { ServicioEnCursoManager.servicioEnCurso.value?.numeroOrden == codigo }
        assertEquals("ACEPTADA", backend.carrera(ClienteEnCurso.carreraId!!)!!.estado)
        compose.onNodeWithText("Barrio Uno").assertDoesNotExist()
    }

    @Test fun siOtroConductorLaTomoPrimeroSigueLibre() {
        val codigo = conTarjeta("Barrio Dos")
        val id = FloatingServiceQueue.tarjetasFlow.value.first { it.servicio.numeroOrden == codigo }.servicio.solicitudId
        // Claims the same request under a different driver id directly through ApiClient, before
        // the UI tap, so the app's own claim arrives second.
        runBlocking { ApiClient.carreras.tomarSolicitud(id, TomarSolicitudRequest(999L)) }
        compose.onNodeWithText("Tomar servicio").performScrollTo().performClick()
        // The losing claim shows a toast mentioning Otro conductor. It leaves no current service,
        // keeps the driver available and logs OTRO_LO_TOMO as the day's last history entry.
        esperar { ShadowToast.getTextOfLatestToast()?.contains("Otro conductor") == true }
        assertNull(ServicioEnCursoManager.servicioEnCurso.value)
        assertTrue(MessageProcessor.disponible)
        assertEquals(EstadoServicio.OTRO_LO_TOMO, TaximetroEngine.historialDia.last().estado)
    }

    @Test fun deslizarRechazaLaTarjeta() {
        val codigo = conTarjeta("Barrio Tres")
        val tarjeta = compose.onNodeWithText("Barrio Tres").performScrollTo()
        tarjeta.performTouchInput { down(center) }
        // Eight moves of -80 px drag the card 640 px to the left, idling after each move so every
        // step is processed. Releasing the card must remove it from the queue.
        repeat(8) { tarjeta.performTouchInput { moveBy(Offset(-80f, 0f)) }; compose.waitForIdle() }
        tarjeta.performTouchInput { up() }
        esperar { FloatingServiceQueue.tarjetasFlow.value.none { it.servicio.numeroOrden == codigo } }
        compose.onNodeWithText("Barrio Tres").assertDoesNotExist()
    }

    @Test fun apartadoSeMuestraYSoltarLoDevuelveAlBackend() {
        // A different service is put in progress first, so the new card can only be set aside to
        // start after it.
        ServicioEnCursoManager.marcarEnCurso(ServicioPendiente("Otro viaje", 1.0, 3.0, "", appOrigen = "whatsapp",
            numeroOrden = "W1", pendingIntent = null))
        val codigo = conTarjeta("Barrio Cuatro")
        compose.onNodeWithText("Apartar para después").performScrollTo().performClick()
        // Set-aside happens asynchronously; the wait ends when the waiting slot holds the card's
        // order number.
        esperar { ServicioEnCursoManager.servicioEnEspera.value?.numeroOrden == codigo }
        compose.onNodeWithText("SERVICIO APARTADO").assertExists()
        compose.onNodeWithText("Se inicia al terminar el servicio actual.").assertExists()

        ServicioEnCursoManager.limpiar()  // the current service ends
        // With the current service ended, Soltar releases the set-aside request, which must again
        // be among the backend's pending requests.
        compose.onNodeWithText("Soltar").performScrollTo().performClick()
        esperar { ServicioEnCursoManager.servicioEnEspera.value == null }
        assertTrue(runBlocking { ApiClient.carreras.solicitudesPendientes() }.any { it.codigo == codigo })
        compose.onNodeWithText("SERVICIO APARTADO").assertDoesNotExist()
    }

    /**
     * The screen shows the fare without its currency sign, so the engine's formatted value is
     * matched without the leading $.
     */
    private fun total(valor: Double) = TaximetroEngine.formatearValor(valor).removePrefix("$")
    /**
     * A GPS fix at the given latitude with a fixed longitude.
     */
    private fun fix(lat: Double) = Location("gps").apply { latitude = lat; longitude = -75.68 }

    @Test fun carreraEnElTaximetroSeCobraYQuedaEnElHistorial() {
        abrir()
        compose.onNodeWithText("Taxímetro").performClick()
        compose.onNodeWithText("INICIAR CARRERA").performClick()
        compose.onNodeWithText("EN CARRERA").assertExists()
        TaximetroEngine.actualizarGps(fix(4.5300))
        // The sleep puts more than a second between the two fixes.
        Thread.sleep(1100); TaximetroEngine.actualizarGps(fix(4.5303))   // ~33 m
        compose.onNodeWithText("PAUSA").performClick()
        compose.onNodeWithText("EN PAUSA").assertExists()
        val e = TaximetroEngine.estado.value
        // The distance must exceed 0.03 km and the total must exceed the BANDERAZO_COP base fare.
        assertTrue(e.distanciaKm > 0.03 && e.valorTotal > TarifaArmenia.BANDERAZO_COP)
        compose.onNodeWithText(total(e.valorTotal)).assertExists()

        // A tap on Domicilio adds RECARGO_DOMICILIO to both recargos and the shown total. A long
        // press then takes it off again, back to the earlier recargos.
        compose.onNodeWithText("Domicilio").performScrollTo().performClick()
        assertEquals(e.recargos + TarifaArmenia.RECARGO_DOMICILIO, TaximetroEngine.estado.value.recargos, 0.0)
        compose.onNodeWithText(total(e.valorTotal + TarifaArmenia.RECARGO_DOMICILIO)).assertExists()
        compose.onNodeWithText("Domicilio").performTouchInput { longClick() }
        assertEquals(e.recargos, TaximetroEngine.estado.value.recargos, 0.0)

        // Continuing and then finalizing leaves the meter at FINALIZADO with the charged total.
        compose.onNodeWithText("CONTINUAR").performScrollTo().performClick()
        compose.onNodeWithText("EN CARRERA").assertExists()
        compose.onNodeWithText("FINALIZAR").performScrollTo().performClick()
        compose.onNodeWithText("FINALIZADO").assertExists()
        val cobro = TaximetroEngine.estado.value.valorTotal
        val dao = GeoDriverDatabase.getInstance(app).carreraDao()
        // Saving happens asynchronously. The row's valorCOP is compared with the total truncated
        // by toLong.
        esperar { runBlocking { dao.ultimasCarreras("3009990001").first() }.any { it.valorCOP == cobro.toLong() } }

        // The summary tab shows ESTA CARRERA. The history list is scrolled to the row reading Sin
        // destino, since no destination was set.
        compose.onNodeWithText("Resumen").performClick()
        compose.onNodeWithText("ESTA CARRERA").assertExists()
        compose.onNodeWithText("Historial").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sin destino", substring = true))
        // onFirst is used because the same formatted amount can appear on more than one node.
        compose.onAllNodesWithText(TaximetroEngine.formatearValor(cobro)).onFirst().assertExists()
    }

    @Test fun versionNuevaSeOfreceYActualizarLaDescarga() {
        // versionCode 2 is above the 1 restored after each test, so Home offers the update. The
        // shadow package manager is set to allow package installs.
        StandIns.actualizaciones.versionCode = 2
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        abrir()
        esperar { hay("Hay una versión nueva") }
        compose.onNodeWithText("Actualizar").performClick()
        val apk = File(app.cacheDir, "actualizacion/tramo.apk")
        // The download is done once the file exists and the state has left DESCARGANDO. Its bytes
        // must match the apk StandIns.actualizaciones serves.
        esperar { apk.exists() && ActualizacionManager.estado.value != EstadoDescarga.DESCARGANDO }
        assertArrayEquals(StandIns.actualizaciones.apk, apk.readBytes())
    }
}
