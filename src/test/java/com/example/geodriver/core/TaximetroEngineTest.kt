/*
 * Runs TaximetroEngine with fixed tariffs and a chosen local hour. A GPS ride is priced as
 * banderazo plus km and minutes, then checked in its Room row and on the backend. A ride with no
 * movement falls to the minimum, and at night the surcharge is added on top. The default time zone
 * is changed per test and restored afterwards.
 */
package com.example.geodriver.core

import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.stubs.StandIns
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The taximeter: a ride priced from its GPS fixes and minutes, saved in Room and uploaded; the minimum and the night surcharge. */
@RunWith(RobolectricTestRunner::class)
class TaximetroEngineTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zona = TimeZone.getDefault()

    /**
     * The TarifaArmenia values are global vars that other tests change, so each test sets them
     * again before calling cambioCompleto.
     */
    @Before fun tarifas() {
        TarifaArmenia.BANDERAZO_COP = 2000.0; TarifaArmenia.POR_KM_COP = 1500.0; TarifaArmenia.POR_MINUTO_COP = 165.0
        TarifaArmenia.COSTO_MINIMO_COP = 6000.0; TarifaArmenia.RECARGO_NOCTURNO = 500.0
        TaximetroEngine.cambioCompleto()
    }

    /**
     * horaLocal changes the JVM-wide default time zone, so it is put back after every test.
     */
    @After fun zona() = TimeZone.setDefault(zona)

    /** Puts the local clock at [hora] o'clock by choosing the time zone. */
    private fun horaLocal(hora: Int) {
        val utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY)
        // The +36 keeps the operand positive before %, and the result lands in -12..11. Example:
        // UTC hour 3, wanted 12 gives (12-3+36)%24-12 = 9, so GMT+9 makes the local hour 12.
        val desfase = ((hora - utc + 36) % 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (desfase < 0) "-" else "+") + Math.abs(desfase)))
    }

    private fun fix(lat: Double) = Location("gps").apply { latitude = lat; longitude = -75.68 }

    @Test fun carreraConGpsSeCobraSeGuardaYSeSube() {
        horaLocal(12)
        StandIns.iniciar().backend.registrarConductor("Tito", "3005550001", "clave")
        TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest("3005550001", "clave")) })
        TokenManager.guardarDuenoDatos(app, "3005550001")

        TaximetroEngine.iniciarCarrera("Centro")
        TaximetroEngine.actualizarGps(fix(4.5300))
        Thread.sleep(1100); TaximetroEngine.actualizarGps(fix(4.5303))   // ~33 m in 1.1 s
        Thread.sleep(1100); TaximetroEngine.actualizarGps(fix(4.5306))
        // Adds 30 minutes straight to the accumulated time instead of waiting for them.
        TaximetroEngine.tiempoAcumuladoMs += 30 * 60_000L                // half an hour already driven
        Thread.sleep(1200)                                                // one tick bills it
        TaximetroEngine.pausar()
        val e = TaximetroEngine.estado.value
        // Two steps of 0.0003° latitude make about 66.7 m, checked to within 2 m.
        assertEquals(0.0667, e.distanciaKm, 0.002)
        assertTrue(e.tiempoSegundos >= 1800)
        // At noon there is no surcharge: 2000 + km×1500 + seconds×165/60.
        assertEquals(2000 + e.distanciaKm * 1500 + e.tiempoSegundos * 165 / 60.0, e.valorTotal, 0.01)

        TaximetroEngine.finalizarYGuardar(app)
        val dao = GeoDriverDatabase.getInstance(app).carreraDao()
        var fila = runBlocking { dao.ultimasCarreras("3005550001").first() }.firstOrNull()
        // The upload is asynchronous, so the newest row is re-read up to 100 times, 50 ms apart,
        // until it is marked sincronizada.
        repeat(100) { if (fila?.sincronizada != true) { Thread.sleep(50); fila = runBlocking { dao.ultimasCarreras("3005550001").first() }.firstOrNull() } }
        // The stored COP value is the total cut to a whole number with toLong.
        assertEquals(e.valorTotal.toLong(), fila!!.valorCOP)
        // The 1800+ seconds are stored as 30 minutes.
        assertEquals(30, fila!!.minutos)
        assertEquals("TOMADA", fila!!.estado)
        assertTrue(fila!!.sincronizada)
        // The backend must hold exactly one ride for this driver, with the same order number as
        // the local row.
        assertEquals(fila!!.numeroOrden, StandIns.backend.carrerasDe("3005550001").single().numeroOrden)
    }

    @Test fun carreraCortaCobraElMinimo() {
        horaLocal(12)
        TaximetroEngine.iniciarCarrera()
        // Right after starting, the meter shows only the 2000 banderazo; finalizar raises it to
        // the 6000 minimum.
        assertEquals(2000.0, TaximetroEngine.estado.value.valorTotal, 0.0)
        assertEquals(6000.0, TaximetroEngine.finalizar(), 0.0)
    }

    @Test fun deNocheSeSumaElRecargoNocturnoSobreElMinimo() {
        horaLocal(22)
        TaximetroEngine.iniciarCarrera()
        assertTrue(TaximetroEngine.estado.value.recargoNocturno)
        // 6000 minimum + 500 night surcharge = 6500.
        assertEquals(6500.0, TaximetroEngine.finalizar(), 0.0)
    }
}
