/*
 * Launches MainActivity through ActivityScenario and follows PantallaActual.ruta, the route of the
 * current screen, to check what the app opens and when. iniciar can grant location and
 * notification permissions plus overlay drawing, and can register, log in and save a profile,
 * before launching. It records each scenario so parar can close it. esperar advances the main
 * looper and the compose clock together, because the empty compose rule only observes the
 * activity's own composition. parar closes every scenario and resets sync, connection, service,
 * map state, last location and the background flag, then idles the looper for a second so these
 * resets run.
 */
package com.example.geodriver.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.R
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.AppStateManager
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SolicitudesSync
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.data.dataStore
import androidx.datastore.preferences.core.edit
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.services.BurbujaService
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The start from MainActivity: its first screen, the fares it loads, polling on shift only, the map and the bubble. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandIns.iniciar().backend

    /**
     * Every scenario a test launches, closed in parar even when the test fails partway.
     */
    private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun parar() {
        abiertas.forEach { it.close() }
        SolicitudesSync.detener(); ConexionManager.desconectar(app); ServicioEnCursoManager.limpiar()
        MapaGlobalState.setServicio(null); GeoLocationManager.ultimaUbicacion = null
        // Idling the main looper for a second lets work posted by the resets above run before the
        // next test.
        AppStateManager.appEnBackground(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    private fun esperar(cond: () -> Boolean) {
        // Each of the 300 rounds drains the main looper, advances compose time by 100 ms, checks
        // cond and sleeps 30 ms. That adds up to about nine seconds of real time and 30 seconds of
        // compose time. The failure message names the route reached.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeBy(100); if (cond()) return; Thread.sleep(30) }
        throw AssertionError("timeout en " + PantallaActual.ruta.value)
    }

    private fun iniciar(permisos: Boolean = true, sesion: Boolean = true): ActivityScenario<MainActivity> {
        if (permisos) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            // Overlay drawing is granted together with the two permissions; without all of this
            // the app stays on permisos.
            ShadowSettings.setCanDrawOverlays(true)
        }
        if (sesion) {
            backend.registrarConductor("Ana Gómez", "3007770001", "clave")
            TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3007770001", "clave")) })
            runBlocking { DriverPreferences(app).guardarPerfil("Ana Gómez", "3007770001", "", "", "clave") }
        }
        // The scenario is recorded before it is returned, so parar closes it even if a later step
        // throws.
        return ActivityScenario.launch(MainActivity::class.java).also { abiertas += it }
    }

    @Test fun primeraPantalla() {
        runBlocking { app.dataStore.edit { it.clear() } }  // a session saved by another test
        // Without permissions or a session the first route is permisos. After closing that
        // scenario and relaunching with permissions granted but no session, it is welcome.
        val primera = iniciar(permisos = false, sesion = false)
        esperar { PantallaActual.ruta.value == "permisos" }
        primera.close()
        iniciar(sesion = false)
        esperar { PantallaActual.ruta.value == "welcome" }
    }

    @Test fun conSesionAbreHomeConSondeoYTarifasGuardadas() {
        // Seven fare values are saved before launch. Reaching home with BANDERAZO_COP at 2600.0,
        // the first value, shows the saved fares were loaded at start.
        runBlocking { DriverPreferences(app).guardarTarifas(2600.0, 7000.0, 1600.0, 170.0, 4000.0, 4000.0, 500.0) }
        // The request exists in the backend before launch, so any poll would find it at once.
        backend.agregarSolicitud("La Patria")
        iniciar()
        esperar { PantallaActual.ruta.value == "home" && TarifaArmenia.BANDERAZO_COP == 2600.0 }
        // esperar { true } runs exactly one round of looper and clock draining after the 1.5 s
        // sleep.
        Thread.sleep(1500); esperar { true }
        assertFalse(FloatingServiceQueue.tarjetasFlow.value.any { it.servicio.barrio == "La Patria" })  // off shift nothing is polled
        // Connecting starts the shift, and the request's text must then show on screen.
        ConexionManager.conectar(app)
        esperar { compose.onAllNodesWithText("La Patria", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun toqueDeBurbujaAbreElMapa() {
        iniciar()
        esperar { PantallaActual.ruta.value == "home" }
        // A GEODRIVER service is marked in progress, then solicitarAbrirServicio is requested, as
        // the bubble's tap does; the route must become mapa.
        ServicioEnCursoManager.marcarEnCurso(ServicioPendiente("Granada", 2.0, 5.0, "GEODRIVER", appOrigen = "GEODRIVER",
            numeroOrden = "S-B1", pendingIntent = null))
        ServicioEnCursoManager.solicitarAbrirServicio()
        esperar { PantallaActual.ruta.value == "mapa" }
    }

    @Test fun servicioMuyCercanoAbreElMapa() {
        iniciar()
        esperar { PantallaActual.ruta.value == "home" }
        // The driver is at latitude 4.530 and the request at 4.535 on the same longitude, 0.005°
        // apart or about 550 m. Once connected, this alone must open the map with MapaGlobalState
        // holding Centro.
        GeoLocationManager.ultimaUbicacion = Location("gps").apply { latitude = 4.530; longitude = -75.680 }
        ConexionManager.conectar(app)
        backend.agregarSolicitud("Centro", 4.535, -75.680)
        esperar { PantallaActual.ruta.value == "mapa" && MapaGlobalState.servicioActivo.value?.barrio == "Centro" }
    }

    @Test fun enSegundoPlanoConTurnoMuestraLaBurbuja() {
        val escenario = iniciar()
        esperar { PantallaActual.ruta.value == "home" }
        // Builds and creates BurbujaService directly, so its view is added to the shadow
        // WindowManager.
        Robolectric.buildService(BurbujaService::class.java).create()
        ConexionManager.conectar(app)
        val wm = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        // The bubble is the window view that contains R.id.txtBurbuja.
        fun burbuja() = wm.views.first { it.findViewById<View>(R.id.txtBurbuja) != null }.visibility
        // Moving to CREATED sends the activity to the background, where an active shift shows the
        // bubble. Resuming hides it again with GONE, and the shift stays connected throughout.
        escenario.moveToState(Lifecycle.State.CREATED)
        esperar { burbuja() == View.VISIBLE }
        escenario.moveToState(Lifecycle.State.RESUMED)
        esperar { burbuja() == View.GONE }
        assertEquals(true, ConexionManager.estaConectado)
    }
}
