package com.example.geodriver.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TarifaOficialDto
import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tariff sync: the official fares fetched from the backend are applied and kept. */
@RunWith(RobolectricTestRunner::class)
class TarifaSyncTest {

    @Test fun aplicaLaTarifaBajada() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val backend = StandIns.iniciar().backend
        backend.registrarConductor("Lia", "3006660001", "clave")
        TokenManager.guardarSesion(app, ApiClient.conductores.login(LoginRequest("3006660001", "clave")))
        // Of the seven positional values, only the first three and the last are checked below,
        // against the banderazo, minimum, per-km and night surcharge fields.
        backend.tarifa = TarifaOficialDto(2500, 7000, 1600, 180, 4100, 4200, 600)

        TarifaSync.sincronizar(app)

        assertEquals(2500.0, TarifaArmenia.BANDERAZO_COP, 0.0)
        assertEquals(7000.0, TarifaArmenia.COSTO_MINIMO_COP, 0.0)
        assertEquals(1600.0, TarifaArmenia.POR_KM_COP, 0.0)
        assertEquals(600.0, TarifaArmenia.RECARGO_NOCTURNO, 0.0)
        // The preference holds the banderazo as the Double's text, so 2500 is read back as
        // "2500.0".
        assertEquals("2500.0", DriverPreferences(app).banderazoFlow.first())
    }
}
