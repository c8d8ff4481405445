/*
 * Checks that a request whose destination matches no barrio makes detectBarrio return null and
 * also gets that destination stored as an unknown barrio in Room. MessageProcessor gets the app
 * context and the BarriosNuevos session is cleared before detection.
 */
package com.example.geodriver.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.core.BarrioMatcher
import com.example.geodriver.core.MessageProcessor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Barrio detection: a destination no barrio answers is recorded as a new barrio. */
@RunWith(RobolectricTestRunner::class)
class BarriosNuevosTest {

    @Test fun registraElDestinoDesconocido() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        MessageProcessor.appContext = app
        BarriosNuevos.limpiarSesion()

        assertNull(BarrioMatcher.detectBarrio("servicio para zzyxqw plmk"))

        val dao = GeoDriverDatabase.getInstance(app).barrioDesconocidoDao()
        var nombres = emptyList<String>()
        // The row is written after detectBarrio returns, so the table is re-read up to 100 times,
        // 50 ms apart. The assertion message lists the names actually found.
        repeat(100) { if ("zzyxqw plmk" !in nombres) { Thread.sleep(50); nombres = runBlocking { dao.obtenerTodos().first() }.map { it.destinoExtraido } } }
        assertTrue(nombres.toString(), "zzyxqw plmk" in nombres)
    }
}
