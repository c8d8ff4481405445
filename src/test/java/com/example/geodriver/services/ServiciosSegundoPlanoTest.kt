/*
 * Exercises the background parts under Robolectric. These are GeoDriverForegroundService, started
 * and stopped by ConexionManager and restarted after an unintended death, and the FloatingService
 * overlay cards with their take and reject buttons. They also include BurbujaService's visibility
 * and tap, AlertManager's sound and vibration, and notification filtering and the offer advisor.
 * Started services, overlay windows, notifications and wake locks are read from Robolectric
 * shadows. Singletons survive between tests, so @Before resets them.
 */
package com.example.geodriver.services

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.R
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.AlertManager
import com.example.geodriver.core.AppStateManager
import com.example.geodriver.core.AsesorInDrive
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.NotificationHelper
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.location.UbicacionReporter
import com.example.geodriver.stubs.StandIns
import com.example.geodriver.ui.MainActivity
import com.example.geodriver.ui.MapaGlobalState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ServiciosSegundoPlanoTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a queued service with fixed distance, minutes and no PendingIntent; the timestamp
     * defaults to now and is passed only to make an old request.
     */
    private fun servicio(barrio: String, orden: String, timestamp: Long = System.currentTimeMillis()) =
        ServicioPendiente(barrio = barrio, distancia = 2.0, tiempoMinutos = 6.0, grupo = "",
            appOrigen = "whatsapp", numeroOrden = orden, pendingIntent = null, timestampRecibido = timestamp)

    /**
     * Lists views that services added through the WindowManager; tests take the last one, the most
     * recently added.
     */
    private fun vistasOverlay(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Skips started-service intents for other classes. If none matches, nextStartedService becomes
     * null and !! fails the test instead of looping forever.
     */
    private fun siguienteServicio(clase: Class<*>): Intent {
        while (true) {
            val i = shadowOf(app).nextStartedService!!
            if (i.component?.className == clase.name) return i
        }
    }

    private fun notificaciones(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun limpiar() {
        FloatingServiceQueue.limpiarCola()
        ServicioEnCursoManager.limpiar()
        AlertManager.detener()
        MessageProcessor.disponible = false
        ShadowSettings.setCanDrawOverlays(true)
        // Otras pruebas dejan la app en primer plano o con el mapa abierto, que suprimen el overlay.
        AppStateManager.appEnBackground()
        // Lets work posted to the main looper by the calls above run before the test body starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        MapaGlobalState.setServicio(null)
    }

    /**
     * Disconnects after every test so the foreground service is not left running for the next one.
     */
    @After fun desconectar() = ConexionManager.desconectar(app)

    @Test fun conectarArrancaElServicioEnPrimerPlanoYDesconectarLoDetiene() {
        ConexionManager.conectar(app)
        // conectar only records a start request; Robolectric does not run it, so the test builds
        // the service from that intent.
        val intent = siguienteServicio(GeoDriverForegroundService::class.java)
        val ctrl = Robolectric.buildService(GeoDriverForegroundService::class.java, intent).create().startCommand(0, 1)
        val sombra = shadowOf(ctrl.get())
        assertEquals(GeoDriverForegroundService.NOTIF_ID, sombra.lastForegroundNotificationId)
        assertEquals("🚖 Tramo activo", sombra.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        ConexionManager.desconectar(app)
        assertEquals(GeoDriverForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The started list is cleared so the check after destroy sees only a restart that destroy
        // itself might cause.
        shadowOf(app).clearStartedServices()
        ctrl.destroy()
        // Cierre intencional: no se vuelve a levantar.
        assertTrue(shadowOf(app).allStartedServices.none { it.component?.className == GeoDriverForegroundService::class.java.name })
    }

    @Test fun elServicioMuertoSinQuererseReinicia() {
        // With cierreIntencional false, destroying the service must start it again;
        // siguienteServicio fails if no new start appears.
        GeoDriverForegroundService.cierreIntencional = false
        Robolectric.buildService(GeoDriverForegroundService::class.java).create().destroy()
        siguienteServicio(GeoDriverForegroundService::class.java)
    }

    @Test fun conElAccesoBloqueadoElReporteDeUbicacionDesconectaYLoDice() {
        val backend = StandIns.iniciar().backend
        backend.registrarConductor("Eva", "3009990002", "clave")
        TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3009990002", "clave")) })
        // The backend now refuses this driver with a reason. A location is set so the reporter has
        // something to send.
        backend.bloquear("3009990002", "Pago pendiente")
        GeoLocationManager.ultimaUbicacion = Location("gps").apply { latitude = 4.53; longitude = -75.68 }
        ConexionManager.conectar(app)
        Robolectric.buildService(GeoDriverForegroundService::class.java, siguienteServicio(GeoDriverForegroundService::class.java)).create()
        // Polls up to 100 times, 50 ms apart, idling the main looper each time, until the refused
        // report disconnects the driver.
        for (i in 1..100) { shadowOf(Looper.getMainLooper()).idle(); if (!ConexionManager.estaConectado) break; Thread.sleep(50) }
        assertFalse(ConexionManager.estaConectado)
        assertEquals("Pago pendiente", UbicacionReporter.motivoBloqueo)
        // Sin esto, el reporte de una prueba posterior llegaría bloqueado y la desconectaría.
        UbicacionReporter.motivoBloqueo = null
        // The session and location are also cleared so later tests do not inherit them.
        TokenManager.limpiarSesion(app)
        GeoLocationManager.ultimaUbicacion = null
    }

    @Test fun laColaDibujaUnaTarjetaPorServicioYTomarYRechazarLleganALaCola() {
        val a = servicio("Quimbaya", "101")
        val b = servicio("La Castellana", "102")
        FloatingServiceQueue.encolar(app, a)
        FloatingServiceQueue.encolar(app, b)
        // encolar starts FloatingService; building it from that intent draws one card per queued
        // service, in queue order.
        val ctrl = Robolectric.buildService(FloatingService::class.java, siguienteServicio(FloatingService::class.java))
            .create().startCommand(0, 1)
        val cont = vistasOverlay().last().findViewById<LinearLayout>(R.id.contenedorServicios)
        assertEquals(2, cont.childCount)
        assertEquals("Quimbaya", cont.getChildAt(0).findViewById<TextView>(R.id.txtBarrio).text.toString())

        // An owner phone is set before rejecting so the rejected ride is saved under it and found
        // by ultimasCarreras.
        TokenManager.guardarDuenoDatos(app, "3009990001")
        cont.getChildAt(0).findViewById<Button>(R.id.btnRechazar).performClick()
        assertEquals(listOf(b), FloatingServiceQueue.cola.toList())
        assertTrue(FloatingServiceQueue.tarjetasFlow.value.none { it.servicio == a })
        val dao = GeoDriverDatabase.getInstance(app).carreraDao()
        fun rechazada() = runBlocking { dao.ultimasCarreras("3009990001").first() }.firstOrNull { it.barrio == "Quimbaya" }
        // The rejected ride is written asynchronously, so the lookup is retried up to 100 times,
        // 50 ms apart.
        repeat(100) { if (rechazada() == null) Thread.sleep(50) }
        assertFalse(rechazada()!!.tomado)
        // The overlay is redrawn only on a new start command, so the next started intent is
        // delivered before the card count drops to 1.
        ctrl.withIntent(siguienteServicio(FloatingService::class.java)).startCommand(0, 2)
        assertEquals(1, cont.childCount)
        assertEquals("La Castellana", cont.getChildAt(0).findViewById<TextView>(R.id.txtBarrio).text.toString())

        // Taking the last card makes it the current service and empties the queue, after which the
        // service stops itself.
        cont.getChildAt(0).findViewById<Button>(R.id.btnTomar).performClick()
        assertEquals(b, ServicioEnCursoManager.servicioEnCurso.value)
        assertTrue(FloatingServiceQueue.cola.isEmpty())
        assertTrue(shadowOf(ctrl.get()).isStoppedBySelf)
    }

    @Test fun sinPermisoDeOverlayElServicioSeDetiene() {
        // Without overlay permission the service stops itself in create, with no start command
        // needed.
        ShadowSettings.setCanDrawOverlays(false)
        val svc = Robolectric.buildService(FloatingService::class.java).create().get()
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun enSegundoPlanoYConectadoLaBurbujaAbreElServicio() {
        // The bubble is created hidden even when connected with a service in progress, until the
        // background broadcast arrives.
        ConexionManager.conectar(app)
        ServicioEnCursoManager.marcarEnCurso(servicio("Centro", "201"))
        Robolectric.buildService(BurbujaService::class.java).create()
        val burbuja = vistasOverlay().last { it.findViewById<View>(R.id.txtBurbuja) != null }
        assertEquals(View.GONE, burbuja.visibility)

        // setPackage makes the broadcast explicit to this app; idle delivers it.
        app.sendBroadcast(Intent(BurbujaService.ACTION_APP_BACKGROUND).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, burbuja.visibility)

        shadowOf(app).clearNextStartedActivities()
        // Down at (50,50) and up at (52,51) 80 ms later is a 2 px by 1 px move, handled as a tap:
        // it requests the service screen and starts MainActivity.
        burbuja.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        burbuja.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 52f, 51f, 0))
        assertTrue(ServicioEnCursoManager.pedidoAbrirServicio.value)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun desconectadoLaBurbujaNoSeMuestra() {
        // Not connected, so the bubble stays GONE even after the background broadcast.
        Robolectric.buildService(BurbujaService::class.java).create()
        app.sendBroadcast(Intent(BurbujaService.ACTION_APP_BACKGROUND).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, vistasOverlay().last { it.findViewById<View>(R.id.txtBurbuja) != null }.visibility)
    }

    @Test fun unServicioNuevoSuenaVibraYNotifica() {
        var reproductor: MediaPlayer? = null
        // MediaInfo(400, 0) gives the shadow player audio data so it can prepare and play; the
        // create listener keeps the last player made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> reproductor = p }
        MessageProcessor.disponible = true
        FloatingServiceQueue.encolar(app, servicio("Centro", "301"))

        assertTrue(reproductor!!.isPlaying)
        val vibrador = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrador.isVibrating)
        // The whole vibration pattern is compared, and exactly one notification with the barrio in
        // its title must be posted.
        assertEquals(listOf(0L, 200, 100, 200, 100, 200, 150, 600), vibrador.pattern.toList())
        assertEquals("[SERVICIO] Centro", notificaciones().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun unaAlertaMenorNoCortaLaPremium() {
        var reproductor: MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> reproductor = p }
        // A normal alert follows a premium one; the same premium player must still be the current
        // one and still playing.
        AlertManager.emitirAlerta(app, "Circasia", 9.0, premium = true)
        val premium = reproductor
        AlertManager.emitirAlerta(app, "Centro", 2.0)
        assertTrue(reproductor === premium && premium!!.isPlaying)
    }

    @Test fun unaAlertaQueNoSonoNoCallaALasSiguientes() {
        var reproductor: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> reproductor = p }
        // Sin datos del audio el reproductor no se prepara y la alerta premium no suena.
        AlertManager.emitirAlerta(app, "Circasia", 9.0, premium = true)
        // Audio data is provided only now, so only the second alert's player can prepare. The
        // premium one that never played must not block it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        AlertManager.emitirAlerta(app, "Centro", 2.0)
        assertTrue(reproductor!!.isPlaying)
    }

    @Test fun laColaVaciaSueltaElWakeLockYElSiguienteServicioTomaOtro() {
        // Nadie toca el servicio: su ventana de 45 s vence después del tope de 15 s del wake lock.
        FloatingServiceQueue.encolar(app, servicio("Quimbaya", "501"))
        // 46 s passes the 45 s window, so the untouched service leaves the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertTrue(FloatingServiceQueue.cola.isEmpty())

        val tomado = servicio("Centro", "502")
        FloatingServiceQueue.encolar(app, tomado)
        // Removed at once, so the queue empties; 16 s then passes the 15 s cap, and the next
        // encolar must hold a new wake lock.
        FloatingServiceQueue.removerServicio(tomado, app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        FloatingServiceQueue.encolar(app, servicio("Galán", "503"))
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test fun unServicioViejoNoSeNotifica() {
        // A request received 6 minutes ago posts no notification.
        NotificationHelper.showNotification(app, servicio("Centro", "401", System.currentTimeMillis() - 6 * 60 * 1000))
        assertTrue(notificaciones().isEmpty())
    }

    @Test fun elAsesorMuestraElVeredictoDeLaOferta() {
        // The 5.0 and 0.5 passed to evaluar reappear in the destination line as trip km and pickup
        // distance.
        val oferta = AsesorInDrive.parsear("COL$ 50.000, Centro - Aeropuerto El Edén")!!
        NotificadorAsesor.mostrar(app, AsesorInDrive.evaluar(oferta, 5.0, 10.0, 0.5))

        // contentView is a RemoteViews; applying it inflates real views so their texts can be
        // read.
        val vista = notificaciones().single().contentView.apply(app, FrameLayout(app))
        fun texto(id: Int) = vista.findViewById<TextView>(id).text.toString()
        assertEquals("TOMALO", texto(R.id.asesorEtiqueta))
        // The price parsed from "COL$ 50.000" is shown as "$50.000".
        assertEquals("$50.000", texto(R.id.asesorPrecio))
        assertEquals("Aeropuerto El Edén · 5.0 km · recoger a 0.5 km", texto(R.id.asesorDestino))
    }
}
