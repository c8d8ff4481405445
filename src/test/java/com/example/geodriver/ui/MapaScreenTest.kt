/*
 * Tests MapaScreen inside a NavHost shaped like the app's, reading the GeoJSON sources of the map
 * straight out of the view tree to check the drawn route and markers. inicio logs a driver in,
 * fixes the last GPS location, clears service, client and map state, and marks the driver
 * unavailable. Tests reach the map as a card's Ver mapa does, by setting MapaGlobalState's service
 * and navigating to mapa. tomar first turns a backend request into a card through SolicitudesSync
 * and claims it with FloatingServiceQueue.tomarServicioInterno. After a cancel or a refused claim,
 * ordenDeUnaCarreraNueva drives a taximeter ride and returns the order number it was saved under.
 */
package com.example.geodriver.ui

import android.app.Application
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.ClienteEnCurso
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.FaseServicio
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SolicitudesSync
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.location.GeoLocationManager
import kotlinx.coroutines.flow.first
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map (a service's route and panel; the free map's search) and the client-cancelled dialog. */
@RunWith(RobolectricTestRunner::class)
class MapaScreenTest {

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandIns.iniciar().backend
    /**
     * Set inside the composition by app(), so verMapa and the route checks work only after app()
     * has run.
     */
    private lateinit var nav: NavHostController

    @Before fun inicio() {
        backend.registrarConductor("Ana", "3001112233", "clave")
        TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3001112233", "clave")) })
        // Both the car marker and the route start come from this last location: longitude -75.68,
        // latitude 4.53.
        GeoLocationManager.ultimaUbicacion = Location("gps").apply { latitude = 4.53; longitude = -75.68 }
        ServicioEnCursoManager.limpiar(); ClienteEnCurso.terminar(); MapaGlobalState.setServicio(null)
        // Tests later expect disponible to be true after a cancel or a refused claim, so starting
        // at false makes that change visible.
        MessageProcessor.disponible = false
        // Resets the radar fields so values left by other tests do not carry over.
        MessageProcessor.radarModo = "distancia"; MessageProcessor.radarDistanciaKm = 6.0; MessageProcessor.mostrarTodos = false
    }

    @After fun parar() = SolicitudesSync.detener()

    /** The NavHost's routes as AppNavigationConMapa declares them, home and taximeter stood in by a text. */
    private fun app() = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, "home") {
            // Each destination writes its route to PantallaActual.ruta when composed.
            composable("home") { PantallaActual.ruta.value = "home"; Text("HOME") }
            composable("mapa") { PantallaActual.ruta.value = "mapa"; MapaScreen(nav) }
            composable("taximetro") { PantallaActual.ruta.value = "taximetro"; Text("TAXIMETRO") }
        }
    }

    /** What a request card's "Ver mapa" does. */
    private fun verMapa(s: ServicioPendiente) = compose.runOnUiThread { MapaGlobalState.setServicio(s); nav.navigate("mapa") }

    /**
     * Depth-first search of the view tree. It returns the view itself when it is a MapView,
     * otherwise the first MapView found among its children in order, and null for a leaf that is
     * not one.
     */
    private fun buscarMapa(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { buscarMapa(it) }
    /**
     * Reads the style source named "<id>-source" and takes its GeoJSON as a single Feature, giving
     * null when any step of the chain is null. finDeLinea then takes the last coordinate of that
     * feature's LineString.
     */
    private fun feature(id: String) =
        buscarMapa(compose.activity.window.decorView)?.map?.style?.getSourceAs<GeoJsonSource>("$id-source")?.geoJson as Feature?
    private fun finDeLinea(id: String) = (feature(id)?.geometry() as LineString?)?.coordinates()?.last()

    /** Waits for [cond], then for the screen change (and the map's leaving) to settle. */
    private fun esperar(cond: () -> Boolean) {
        // Each poll first drains the main looper so that map work posted there runs, for up to 20
        // seconds.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
        compose.waitForIdle()
    }

    /** Takes a backend request through its queue card, as the driver does. */
    private fun tomar(codigo: String): ServicioPendiente {
        SolicitudesSync.iniciar(app)
        esperar { FloatingServiceQueue.tarjetasFlow.value.any { it.servicio.numeroOrden == codigo } }
        // The card's ServicioPendiente is the object claimed and then compared, by equality, with
        // the current service.
        val s = FloatingServiceQueue.tarjetasFlow.value.first { it.servicio.numeroOrden == codigo }.servicio
        FloatingServiceQueue.tomarServicioInterno(app, s)
        esperar { ServicioEnCursoManager.servicioEnCurso.value == s }
        return s
    }

    @Test fun verMapaDibujaLaRutaYCancelarLoSueltaYVuelveAHome() {
        app()
        // Point.fromLngLat takes longitude first, so the route must end at the request's -75.6561,
        // 4.5594, and the car must sit at the location set in inicio.
        val s = tomar(backend.agregarSolicitud("Laureles", 4.5594, -75.6561, clienteTelefono = "3105550101"))
        val carreraId = ClienteEnCurso.carreraId!!
        verMapa(s)

        esperar { finDeLinea("ruta") != null }
        assertEquals(Point.fromLngLat(-75.6561, 4.5594), finDeLinea("ruta"))
        assertEquals(Point.fromLngLat(-75.68, 4.53), (feature("carro")!!.geometry() as Point))
        compose.onNodeWithText("SERVICIO #${s.numeroOrden}").assertExists()
        compose.onNodeWithText("Laureles").assertExists()
        // Clearing first makes nextStartedActivity the chat intent, whose data is a chat link
        // built from the client's phone.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithContentDescription("Chat con el cliente").performClick()
        assertEquals("https://api.whatsapp.com/send?phone=3105550101", shadowOf(app).nextStartedActivity.dataString)

        compose.onNodeWithText("Cancelar").performClick()
        // Cancelling releases the ride: the backend no longer knows the carrera id, the app
        // returns home, no service is current, the driver is available again and the map holds no
        // service.
        esperar { nav.currentDestination?.route == "home" && backend.carrera(carreraId) == null }
        compose.onNodeWithText("HOME").assertExists()
        assertNull(ServicioEnCursoManager.servicioEnCurso.value)
        assertTrue(MessageProcessor.disponible)
        assertNull(MapaGlobalState.servicioActivo.value)
        assertTrue(ordenDeUnaCarreraNueva().startsWith("LOCAL-"))  // no longer linked to the cancelled order
    }

    /** The order that a ride driven now is saved under. */
    private fun ordenDeUnaCarreraNueva(): String {
        val dao = GeoDriverDatabase.getInstance(app).carreraDao()
        // ultima reads the newest row for the current data owner, or null when there are none.
        fun ultima() = runBlocking { dao.ultimasCarreras(TokenManager.duenoDatos(app)).first() }.firstOrNull()
        val antes = ultima()?.id
        // Starts and finalizes a ride right away. Saving happens asynchronously, so the wait ends
        // once the newest row's id differs from the one before.
        TaximetroEngine.iniciarCarrera("Centro"); TaximetroEngine.finalizarYGuardar(app)
        esperar { ultima()?.id != antes }
        return ultima()!!.numeroOrden
    }

    @Test fun elPanelDeUnaSolicitudSinTomarLaTomaYLuegoOfreceIniciar() {
        app()
        SolicitudesSync.iniciar(app)
        // The request is added after sync starts, so the card comes from polling.
        val codigo = backend.agregarSolicitud("La Cecilia", 4.545, -75.66, clienteTelefono = "3105550102")
        esperar { FloatingServiceQueue.tarjetasFlow.value.any { it.servicio.numeroOrden == codigo } }
        val s = FloatingServiceQueue.tarjetasFlow.value.first { it.servicio.numeroOrden == codigo }.servicio
        verMapa(s)
        // Until the request is taken, the panel offers Tomar servicio but neither Iniciar nor
        // Cancelar.
        esperar { compose.onAllNodesWithText("Tomar servicio").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Iniciar").assertDoesNotExist()
        compose.onNodeWithText("Cancelar").assertDoesNotExist()

        // Taking from the panel accepts the ride in the backend and then offers Iniciar.
        compose.onNodeWithText("Tomar servicio").performClick()
        esperar { ServicioEnCursoManager.servicioEnCurso.value == s }
        assertEquals("ACEPTADA", backend.carrera(ClienteEnCurso.carreraId!!)!!.estado)
        compose.onNodeWithText("Iniciar").assertExists()
    }

    @Test fun unaTomaFallidaNoQuedaVinculada() {
        app()
        verMapa(ServicioPendiente("Rojas Pinilla", 2.0, 6.0, "Tramo", appOrigen = "GEODRIVER", numeroOrden = "S404",
            pendingIntent = null, solicitudId = 404_404L))  // a request the backend does not have
        compose.onNodeWithText("Tomar servicio").performClick()
        esperar { MessageProcessor.disponible }  // the refused claim gives the driver back
        assertNull(ServicioEnCursoManager.servicioEnCurso.value)
        assertTrue(ordenDeUnaCarreraNueva().startsWith("LOCAL-"))
    }

    @Test fun iniciarAbreElTaximetroConElDestinoYLaTarifaFija() {
        app()
        // tarifaCentro 9000 shows on the start button as "Centro $9.000", with a dot as the
        // thousands separator.
        val s = ServicioPendiente("Granada", 2.0, 6.0, "Tramo", appOrigen = "GEODRIVER", numeroOrden = "S9",
            pendingIntent = null, latDestino = 4.5434, lonDestino = -75.6729, tarifaCentro = 9000)
        ServicioEnCursoManager.marcarEnCurso(s)
        verMapa(s)
        esperar { finDeLinea("ruta") != null }

        // Starting switches to the taximeter route with the meter EN_CARRERA, the service's
        // destination, a fixed fare of 9000.0 and the A_BORDO phase.
        compose.onNodeWithText("Iniciar · Centro $9.000").performClick()
        esperar { nav.currentDestination?.route == "taximetro" }
        val estado = TaximetroEngine.estado.value
        assertEquals(EstadoTaximetro.EN_CARRERA, estado.estado)
        assertEquals("Granada", estado.barrioDest)
        assertEquals(9000.0, estado.tarifaFija!!, 0.0)
        assertEquals(FaseServicio.A_BORDO, ServicioEnCursoManager.fase.value)
        // Leaving the map lets go of its service, so the overlay is no longer held back.
        assertNull(MapaGlobalState.servicioActivo.value)
    }

    @Test fun elMapaLibreBuscaUnBarrioYDibujaSuMarcadorYSuRuta() {
        app()
        // Opens the map with no service, so the free map and its search field are shown.
        compose.runOnUiThread { nav.navigate("mapa") }
        compose.onNode(hasSetTextAction()).performTextInput("Cañas")
        // "Cañas" stands twice in BarriosData, with the same data: both are listed.
        compose.onAllNodesWithText("Cañas · Sur").assertCountEquals(2)
        // Picking either matching entry puts the search marker and the end of the ruta-busqueda
        // line at the neighbourhood's coordinates, and labels it with its name and DESTINO · SUR.
        compose.onAllNodesWithText("Cañas · Sur")[0].performClick()

        esperar { finDeLinea("ruta-busqueda") != null }
        assertEquals(Point.fromLngLat(-75.69671914441254, 4.506182678689077), feature("busqueda")!!.geometry())
        assertEquals(Point.fromLngLat(-75.69671914441254, 4.506182678689077), finDeLinea("ruta-busqueda"))
        compose.onNodeWithText("Cañas").assertExists()
        compose.onNodeWithText("DESTINO · SUR").assertExists()
    }

    @Test fun laCancelacionDelClienteMuestraElAvisoYCerrarloLoQuita() {
        compose.setContent {
            Text("PANTALLA")
            // As AppNavigationConMapa shows it over whatever screen is current.
            val cancelada by ServicioEnCursoManager.cancelacionPendiente
            // consumirCancelacion clears cancelacionPendiente, which removes the dialog on the
            // next composition.
            cancelada?.let { DialogoCancelacionCliente(it) { ServicioEnCursoManager.consumirCancelacion() } }
        }
        val codigo = backend.agregarSolicitud("Galán", clienteTelefono = "3205550000")
        tomar(codigo)

        // The client's cancel of the taken request must show the dialog over the current screen,
        // which stays in place. Entendido dismisses it and leaves no pending cancellation.
        backend.cancelarComoCliente(codigo)
        esperar { compose.onAllNodesWithText("El cliente canceló el servicio #$codigo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("PANTALLA").assertExists()
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithText("Servicio cancelado").assertDoesNotExist()
        assertNull(ServicioEnCursoManager.cancelacionPendiente.value)
    }
}
