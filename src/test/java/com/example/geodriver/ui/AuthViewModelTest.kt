/*
 * Exercises AuthViewModel without any UI, against the backend from StandIns.iniciar(). Results are
 * read from the view model's callbacks, DataStore preferences, the Room history, TokenManager, and
 * the static PerfilConductor and TarifaArmenia fields. resultado turns each callback-style method
 * into a return value: null for success or the message shown to the driver. It waits on the main
 * looper through esperar. One test swaps ApiClient's ConductoresApi by reflection to make the
 * server unreachable and restores it in a finally block.
 */
package com.example.geodriver.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.ConductoresApi
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.RegistroRequest
import com.example.geodriver.api.SincronizarCarreraRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.PerfilConductor
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.data.dataStore
import androidx.datastore.preferences.core.edit
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Registration, login (online, wrong password, blocked, offline), logout and the fare save, through AuthViewModel. */
@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandIns.iniciar().backend
    private val vm = AuthViewModel(app)
    private val prefs = DriverPreferences(app)

    /** Runs the main looper until [cond] holds. */
    private fun esperar(cond: () -> Boolean) {
        // Unlike the screen tests, this only idles the main looper, with no Compose. It gives up
        // after 400 rounds, about 10 seconds.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timeout")
    }

    /** The answer that [accion] gives its callback (null is success). */
    private fun resultado(accion: ((String?) -> Unit) -> Unit): String? {
        // Wrapping the answer in a list tells a null answer (success) apart from no answer yet.
        var r: List<String?>? = null
        accion { r = listOf(it) }
        esperar { r != null }
        return r!![0]
    }

    private fun login(tel: String, clave: String) = resultado { vm.loginConBackend(tel, clave, it) }

    @Test fun registroGuardaSesionYPerfil() {
        // The plate typed in lowercase is stored as "ABC123" both in the preferences and on the
        // backend.
        assertNull(resultado { vm.registrarConBackend("Ana Ruiz", "3100000001", "ana@correo.example", "abc123", "Blanco", "Kia Picanto 2020", "clave1", it) })
        assertTrue(TokenManager.haySesion(app))
        assertTrue(runBlocking { prefs.estaRegistradoFlow.first() })
        assertEquals("ABC123", runBlocking { prefs.placaFlow.first() })
        val perfil = runBlocking { ApiClient.conductores.miPerfil() }
        assertEquals(listOf("ABC123", "Blanco", "Kia Picanto 2020"), listOf(perfil.placa, perfil.colorVehiculo, perfil.modeloVehiculo))
        // A second registration with the same phone gets the duplicate message.
        assertEquals("Ese teléfono ya está registrado. Probá iniciando sesión.",
            resultado { vm.registrarConBackend("Otra", "3100000001", "", "XYZ1", "Rojo", "", "clave2", it) })
    }

    @Test fun loginGuardaTokenSincronizaPerfilYBajaHistorial() = runBlocking {
        ApiClient.conductores.registrar(RegistroRequest("Beto", "3100000002", "", "clave2", "XYZ789", "Rojo"))
        // The token is set only so that sincronizarCarrera is authorized. It is cleared again so
        // that the view model's login has to fetch its own.
        ApiClient.token = ApiClient.conductores.login(LoginRequest("3100000002", "clave2")).token
        ApiClient.carreras.sincronizarCarrera(SincronizarCarreraRequest("ORD-1", "Centro", 9000.0, 3.2, 12))
        ApiClient.token = null

        assertNull(login("3100000002", "clave2"))
        assertTrue(TokenManager.haySesion(app))
        assertEquals("XYZ789", PerfilConductor.placa)
        assertEquals("Rojo", prefs.colorFlow.first())
        // The history is keyed by phone. It holds ORD-1 only because the login downloaded it into
        // Room.
        val historial = GeoDriverDatabase.getInstance(app).carreraDao().ultimasCarreras("3100000002").first()
        assertEquals(listOf("ORD-1"), historial.map { it.numeroOrden })
    }

    @Test fun claveIncorrecta() {
        backend.registrarConductor("Caro", "3100000003", "clave3")
        assertEquals("Teléfono o contraseña incorrectos", login("3100000003", "otra"))
    }

    @Test fun conductorBloqueado() {
        backend.registrarConductor("Dani", "3100000004", "clave4")
        backend.bloquear("3100000004", "Cuenta suspendida por el administrador")
        assertEquals("BLOQUEO::Cuenta suspendida por el administrador", login("3100000004", "clave4"))
    }

    @Test fun sinBackendEntraConLoGuardado() {
        backend.registrarConductor("Eva", "3100000005", "clave5")
        // This first login runs online, and it also makes ApiClient create its conductores value
        // before the swap below.
        assertNull(login("3100000005", "clave5"))
        // The backend unreachable: ConductoresApi pointed at a closed port for this test.
        val delegado = ApiClient::class.java.getDeclaredField("conductores\$delegate").apply { isAccessible = true }.get(ApiClient)!!
        val valor = delegado.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val real = valor.get(delegado)
        valor.set(delegado, Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create())
            .build().create(ConductoresApi::class.java))
        try {
            // With no server, the right password still logs in from the saved data. A wrong one
            // gets the connection message, not the wrong-password message.
            assertNull(login("3100000005", "clave5"))
            assertEquals("No hay conexión con el servidor. Revisá los datos o el wifi.", login("3100000005", "mala"))
        } finally {
            // The real API is restored so that later tests in the same process reach the backend
            // again.
            valor.set(delegado, real)
        }
    }

    @Test fun cerrarSesionLimpiaLaSesion() {
        backend.registrarConductor("Fer", "3100000006", "clave6")
        assertNull(login("3100000006", "clave6"))
        vm.cerrarSesion()
        // cerrarSesion is asynchronous, so the test waits for TokenManager before asserting.
        esperar { !TokenManager.haySesion(app) }
        assertNull(ApiClient.token)
        assertFalse(runBlocking { prefs.estaRegistradoFlow.first() })
        // A backend call after logout is refused (401) and logs nobody back in.
        assertTrue(runCatching { runBlocking { ApiClient.conductores.miPerfil() } }.isFailure)
        assertFalse(TokenManager.haySesion(app))
    }

    @Test fun instalacionNuevaCobraLaTarifaDeArmenia() {
        // Clearing every DataStore key mimics a fresh install. BANDERAZO_COP is set to 1.0 so that
        // esperar can tell when the loaded fares have replaced it.
        runBlocking { app.dataStore.edit { it.clear() } }
        TarifaArmenia.BANDERAZO_COP = 1.0
        vm.cargarTarifasGuardadas()  // what the start runs
        esperar { TarifaArmenia.BANDERAZO_COP != 1.0 }
        assertEquals(listOf(2000.0, 6000.0, 1500.0, 165.0, 4000.0, 4000.0, 500.0), with(TarifaArmenia) {
            listOf(BANDERAZO_COP, COSTO_MINIMO_COP, POR_KM_COP, POR_MINUTO_COP, RECARGO_FP_COP, RECARGO_DOMICILIO, RECARGO_NOCTURNO) })
        TaximetroEngine.cambioCompleto(); TaximetroEngine.iniciarCarrera()
        // A ride started and finished at once still charges at least the 6000 minimum.
        assertTrue(TaximetroEngine.finalizar() >= 6000.0)  // the first ride: at least the minimum
    }

    @Test fun guardarTarifasLlegaAlBackend() {
        // The SUPER_ADMIN role is given so that the fare update is accepted. The backend records
        // the account's name, "Admin", as actualizadaPor.
        backend.registrarConductor("Admin", "3100000007", "clave7", rol = "SUPER_ADMIN")
        assertNull(login("3100000007", "clave7"))
        vm.guardarTarifas(2500.0, 7000.0, 1600.0, 170.0, 4000.0, 4000.0, 600.0)
        esperar { TarifaArmenia.BANDERAZO_COP == 2500.0 }  // set after the PUT
        assertEquals(2500, backend.tarifa.banderazo)
        assertEquals("Admin", backend.tarifa.actualizadaPor)
    }
}
