/*
 * Tests SolicitudesSync against the StandIns backend. Requests added there become cards in
 * FloatingServiceQueue.tarjetasFlow, are kept or dropped by the radar distance, and can be taken
 * through FloatingServiceQueue and released through SolicitudesSync.soltar. Every test logs in a
 * driver and resets the shared singletons first. Sync runs on its own timer, so results are
 * awaited with esperar, never read at once.
 */
package com.example.geodriver.core

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Request intake: the backend's pending requests polled into the queue, take and release, the client's cancellation. */
@RunWith(RobolectricTestRunner::class)
class SolicitudesSyncTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance calls StandIns.iniciar() and keeps its backend, which is used both to add
     * requests and to inspect rides afterwards.
     */
    private val backend = StandIns.iniciar().backend

    /**
     * ServicioEnCursoManager, ClienteEnCurso and MessageProcessor are singletons that outlive a
     * test, so they are reset here. The radar is put in distance mode with 6 km, which the radar
     * test depends on.
     */
    @Before fun sesion() {
        backend.registrarConductor("Ana", "3001112233", "clave")
        // The login response is stored as the session, so later SolicitudesSync calls and
        // TokenManager.conductorId run as this driver.
        TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3001112233", "clave")) })
        ServicioEnCursoManager.limpiar()
        ClienteEnCurso.terminar()
        MessageProcessor.disponible = false
        MessageProcessor.radarModo = "distancia"; MessageProcessor.radarDistanciaKm = 6.0; MessageProcessor.mostrarTodos = false
    }

    /**
     * Stops polling so one test's sync loop does not keep filling the queue during the next test.
     */
    @After fun parar() = SolicitudesSync.detener()

    /** Runs the main looper until [cond] holds; polls come every 5 s. */
    private fun esperar(cond: () -> Boolean) {
        // 300 rounds with a 50 ms sleep allow about 15 s, enough for a few 5 s polls. The loop
        // throws on timeout so a condition that never holds fails the test.
        repeat(300) {
            // Runs the work posted to Robolectric's main looper, so results the sync hands to the
            // main thread are applied before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timeout")
    }

    /**
     * Looks a card up by numeroOrden, which is the code agregarSolicitud returns; it gives null
     * while no such card exists.
     */
    private fun tarjeta(codigo: String) = FloatingServiceQueue.tarjetasFlow.value.firstOrNull { it.servicio.numeroOrden == codigo }

    @Test fun pendienteSeVuelveTarjetaConSuMarcaYSaleCuandoYaNoEstaPendiente() {
        // Distances are computed from this last known location, so it is set before sync starts.
        GeoLocationManager.ultimaUbicacion = Location("gps").apply { latitude = 4.53; longitude = -75.68 }
        val premium = backend.agregarSolicitud("Centro", 4.55, -75.66, "Centro, frente al parque", esPremium = true)
        val normal = backend.agregarSolicitud("La Castellana")
        SolicitudesSync.iniciar(app)

        esperar { tarjeta(premium) != null && tarjeta(normal) != null }
        val p = tarjeta(premium)!!.servicio
        assertTrue(p.esPremium)
        assertEquals("GEODRIVER", p.appOrigen)
        assertTrue(p.distancia > 2.0)  // routed from the last location
        assertFalse(tarjeta(normal)!!.servicio.esPremium)

        // After the cancellation the request is no longer pending, so the next poll must drop both
        // its card and its queue entry while the other request stays.
        backend.cancelarComoCliente(premium)
        esperar { tarjeta(premium) == null }
        assertTrue(FloatingServiceQueue.cola.none { it.numeroOrden == premium })
        assertTrue(tarjeta(normal) != null)
    }

    @Test fun fueraDelRadarNoEntraOEntraSinAviso() {
        GeoLocationManager.ultimaUbicacion = Location("gps").apply { latitude = 4.53; longitude = -75.68 }
        MessageProcessor.disponible = true
        // With the 6 km radar from sesion, the 10.7 km request is out of range and the 3.0 km one
        // is in range.
        val lejos = backend.agregarSolicitud("La Grecia", 4.626, -75.68)  // 10.7 km, queued before the near one
        val cerca = backend.agregarSolicitud("Puerto Espejo", 4.557, -75.68)  // 3.0 km
        SolicitudesSync.iniciar(app)
        esperar { tarjeta(cerca) != null }
        // Checked only once the nearer card is in, which was queued after the far one, so the far
        // request has already been seen and refused.
        assertNull(tarjeta(lejos))

        // With mostrarTodos, far requests do get a card, but the notification check below shows
        // they still raise no notice: only Puerto Espejo's title is there.
        MessageProcessor.mostrarTodos = true
        val lejos2 = backend.agregarSolicitud("Los Quindos", 4.626, -75.68)
        esperar { tarjeta(lejos2) != null }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titulos = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // Only these two titles are compared, so notifications from anything else do not affect
        // the result.
        assertEquals(listOf("[SERVICIO] Puerto Espejo"), titulos.filter { it in setOf("[SERVICIO] Puerto Espejo", "[SERVICIO] Los Quindos") })
    }

    /**
     * Starts sync, waits for the card, takes it as the driver would, and returns once
     * ServicioEnCursoManager reports it as the current service.
     */
    private fun tomar(codigo: String): ServicioPendiente {
        SolicitudesSync.iniciar(app)
        esperar { tarjeta(codigo) != null }
        val s = tarjeta(codigo)!!.servicio
        FloatingServiceQueue.tomarServicioInterno(app, s)
        esperar { ServicioEnCursoManager.servicioEnCurso.value == s }
        return s
    }

    @Test fun tomarYSoltar() {
        val codigo = backend.agregarSolicitud("Granada", clienteTelefono = "+57 310 555 0101")
        val s = tomar(codigo)
        val carreraId = ClienteEnCurso.carreraId!!
        assertEquals("ACEPTADA", backend.carrera(carreraId)!!.estado)
        // The client phone "+57 310 555 0101" reaches the started activity's data with only its
        // digits, as "phone=573105550101".
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("phone=573105550101"))

        // The first release returns true and deletes the ride. The second finds nothing to release
        // and returns false.
        assertTrue(runBlocking { SolicitudesSync.soltar(s.solicitudId, TokenManager.conductorId(app)) })
        assertNull(backend.carrera(carreraId))
        assertFalse(runBlocking { SolicitudesSync.soltar(s.solicitudId, TokenManager.conductorId(app)) })
    }

    @Test fun sinTelefonoDelClienteQuedaTomadaYEnCursoSinWhatsApp() {
        tomar(backend.agregarSolicitud("Quimbaya"))
        assertEquals("ACEPTADA", backend.carrera(ClienteEnCurso.carreraId!!)!!.estado)
        // With no client phone, the ride is still accepted, but no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun cancelacionDelClienteLiberaAlConductor() {
        val codigo = backend.agregarSolicitud("Galán", clienteTelefono = "3205550000")
        tomar(codigo)

        backend.cancelarComoCliente(codigo)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification 9911 is awaited because, as noted, it comes last; the state checks after it
        // then see the finished cancellation.
        esperar { shadowOf(nm).getNotification(9911) != null }  // the notice comes last
        assertNull(ServicioEnCursoManager.servicioEnCurso.value)
        assertNull(ClienteEnCurso.carreraId)
        // The cancellation marks the driver available again and keeps the cancelled code in
        // cancelacionPendiente.
        assertTrue(MessageProcessor.disponible)
        assertEquals(codigo, ServicioEnCursoManager.cancelacionPendiente.value)
    }
}
