/*
 * Holds the driver's session and settings for the UI, and copies saved values into the shared
 * singletons `TarifaArmenia`, `MessageProcessor` and `PerfilConductor`. Profile, fare and radar
 * preferences from `DriverPreferences` are exposed as `StateFlow`s, each with a default used until
 * storage emits. The public actions launch work in `viewModelScope` and hand it to suspend
 * routines or to `prefs`. `asegurarDatosDelUsuario` decides who owns the local ride data when a
 * phone number signs in. `leerBloqueo` and `mensajeHttp` turn an `HttpException` into text for the
 * user. The singletons hold their defaults until `cargarTarifasGuardadas` runs.
 */
package com.example.geodriver.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.PerfilConductor
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.DriverPreferences
import com.example.geodriver.data.GeoDriverDatabase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Added to the front of a block message by `leerBloqueo`, so a caller can tell a block
         * from an ordinary error with `startsWith`.
         */
        const val PREFIJO_BLOQUEO = "BLOQUEO::"
    }

    internal val prefs = DriverPreferences(application)
    /**
     * `WhileSubscribed(5000)` keeps reading the preference for 5 seconds after the last collector
     * leaves, so a quick screen rebuild does not restart it. Readers see "" until the first value
     * arrives.
     */
    val nombreDriver      = prefs.nombreFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val telefonoDriver    = prefs.telefonoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val placaDriver       = prefs.placaFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val colorDriver       = prefs.colorFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val passwordDriver    = prefs.passwordFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    /**
     * The null start value means "not known yet", which differs from a stored false. Screens can
     * wait on it instead of sending the user to registration too early.
     */
    val estaAutenticado   = prefs.estaRegistradoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The default strings match the numeric fallbacks that `cargarTarifasGuardadas` uses when a
     * stored value does not parse.
     */
    val banderazoFlow   = prefs.banderazoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "2000")
    val minimoFlow      = prefs.minimoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "6000")
    val porKmFlow       = prefs.porKmFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "1500")
    val porMinutoFlow   = prefs.porMinutoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "165")
    val recargoFpFlow   = prefs.recargoFpFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "4000")
    val recargoDomFlow  = prefs.recargoDomFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "4000")
    val recargoNoctFlow = prefs.recargoNoctFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "500")

    val radarModoFlow        = prefs.radarModoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "distancia")
    val radarDistanciaFlow   = prefs.radarDistanciaFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "3.5")
    val radarTiempoFlow      = prefs.radarTiempoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "10")
    val radarMostrarTodosFlow = prefs.radarMostrarTodosFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")

    /**
     * Protege contra que un usuario herede los datos de otro en el MISMO celular.
     *
     * Cuando entra un usuario distinto del dueno previo de los datos locales, se
     * limpian las carreras ya sincronizadas del dueno anterior y se reinicia el
     * taximetro. Luego el que entra pasa a ser el dueno de los datos y adopta
     * como suyas las carreras viejas huerfanas.
     */
    internal suspend fun asegurarDatosDelUsuario(telefono: String) {
        // Worked cases: with no stored owner (blank), nothing is cleaned. With owner "A" and input
        // " A ", trimming makes them equal, so nothing is cleaned. With owner "A" and input "B",
        // A's synced rides are removed and the taximeter is reset.
        val app = getApplication<Application>()
        val duenoPrevio = TokenManager.duenoDatos(app)
        val nuevo = telefono.trim()

        if (duenoPrevio.isNotBlank() && duenoPrevio != nuevo) {
            // Un usuario nuevo entra: limpia las carreras sincronizadas del dueno anterior.
            try {
                // A database failure here is only logged. The taximeter reset and the change of
                // owner still happen.
                GeoDriverDatabase.getInstance(app).carreraDao().limpiarSincronizadasDe(duenoPrevio)
            } catch (e: Exception) {
                Log.e("AUTH", "Error limpiando datos locales: ${e.message}")
            }
            TaximetroEngine.cambioCompleto()
        }

        // El dueno de los datos pasa a ser el que acaba de entrar.
        TokenManager.guardarDuenoDatos(app, nuevo)

        // Adopta las carreras viejas que quedaron sin dueno asignado.
        try {
            // `adoptarHuerfanas` returns how many rides it gave to the new owner. A failure is
            // logged and never passed to the caller.
            val huerfanas = GeoDriverDatabase.getInstance(app).carreraDao().adoptarHuerfanas(nuevo)
            if (huerfanas > 0) Log.i("AUTH", "Carreras huerfanas adoptadas: $huerfanas")
        } catch (e: Exception) {
            Log.e("AUTH", "Error adoptando huerfanas: ${e.message}")
        }
    }

    /** Si el backend respondio con el codigo "acceso_denegado", devuelve el mensaje de bloqueo. */
    internal fun leerBloqueo(e: HttpException): String? {
        return try {
            // The `return null` inside the elvis leaves the whole function when there is no error
            // body. A body that is not JSON throws, and the catch turns that into null.
            val json = JSONObject(e.response()?.errorBody()?.string() ?: return null)
            if (json.optString("codigo", "") == "acceso_denegado")
                // Example: `{"codigo":"acceso_denegado","error":"X"}` gives "BLOQUEO::X". If the
                // "error" field is missing, the default text is used after the prefix.
                PREFIJO_BLOQUEO + json.optString("error", "Acceso no autorizado.")
            else null
        } catch (_: Exception) { null }
    }

    /** Mensaje amable para errores HTTP genericos. */
    internal fun mensajeHttp(e: HttpException, contexto: String): String {
        Log.w("GEO_ERROR", "HTTP ${e.code()} en $contexto: ${e.message()}")
        // 408 and 429 get the same "too many attempts" text, and any 5xx gets the server text.
        // Every other code, such as 401, falls to the generic message.
        return when (e.code()) {
            404 -> "No encontramos el servicio. Puede que la app necesite actualizarse."
            408, 429 -> "Demasiados intentos seguidos. Esperá un momento y volvé a intentar."
            in 500..599 -> "El servidor tuvo un problema. Intentá de nuevo en unos minutos."
            else -> "No se pudo completar la operación. Intentá de nuevo."
        }
    }

    fun loginConBackend(
        telefono: String, password: String,
        onResultado: (String?) -> Unit
    ) {
        // The coroutine is cancelled when the ViewModel is cleared, so `onResultado` may never be
        // called if the screen goes away mid-request.
        viewModelScope.launch {
            runLoginConBackend(telefono, password, onResultado)
        }
    }

    fun registrarConBackend(nombre: String, telefono: String, email: String, placa: String, color: String, modelo: String, password: String, onResultado: (String?) -> Unit) {
        viewModelScope.launch {
            runRegistrarConBackend(
                nombre = nombre, telefono = telefono, email = email, password = password,
                placa = placa, color = color, modelo = modelo, onResultado = onResultado
            )
        }
    }

    fun registrarConductor(nombre: String, telefono: String, placa: String, color: String, password: String) {
        viewModelScope.launch {
            // The phone number and password are only stored. The in-memory profile gets just name,
            // plate and color.
            prefs.guardarPerfil(nombre, telefono, placa, color, password)
            PerfilConductor.nombre = nombre
            PerfilConductor.placa = placa
            PerfilConductor.color = color
        }
    }

    fun cerrarSesion() {
        viewModelScope.launch {
            // Local preferences are cleared first, then the `TokenManager` session, in order
            // inside one coroutine.
            prefs.cerrarSesion()
            TokenManager.limpiarSesion(getApplication<Application>())
        }
    }

    fun guardarTarifas(banderazo: Double, minimo: Double, porKm: Double, porMinuto: Double, recargoFp: Double, recargoDom: Double, recargoNoct: Double) {
        viewModelScope.launch {
            runGuardarTarifas(banderazo, minimo, porKm, porMinuto, recargoFp, recargoDom, recargoNoct)
        }
    }

    fun guardarRadar(modo: String, distancia: Double, tiempo: Int, mostrarTodos: Boolean) {
        viewModelScope.launch {
            // The saved values are also copied into `MessageProcessor` right away, so a radar
            // change takes effect without waiting for `cargarTarifasGuardadas`.
            prefs.guardarRadar(modo, distancia, tiempo, mostrarTodos)
            MessageProcessor.radarModo = modo
            MessageProcessor.radarDistanciaKm = distancia
            MessageProcessor.radarTiempoMinutos = tiempo
            MessageProcessor.mostrarTodos = mostrarTodos
        }
    }

    fun cargarTarifasGuardadas() {
        viewModelScope.launch {
            // `first()` takes one value from each preference and does not keep listening. A later
            // change to the preferences does not reach the singletons until this runs again.
            val b = prefs.banderazoFlow.first()
            val m = prefs.minimoFlow.first()
            val k = prefs.porKmFlow.first()
            val min = prefs.porMinutoFlow.first()
            val fp = prefs.recargoFpFlow.first()
            val dom = prefs.recargoDomFlow.first()
            val noc = prefs.recargoNoctFlow.first()

            // Any text that does not parse falls back to the default. For example, a stored "abc"
            // sets `BANDERAZO_COP` to 2000.0.
            TarifaArmenia.BANDERAZO_COP = b.toDoubleOrNull() ?: 2000.0
            TarifaArmenia.COSTO_MINIMO_COP = m.toDoubleOrNull() ?: 6000.0
            TarifaArmenia.POR_KM_COP = k.toDoubleOrNull() ?: 1500.0
            TarifaArmenia.POR_MINUTO_COP = min.toDoubleOrNull() ?: 165.0
            TarifaArmenia.RECARGO_FP_COP = fp.toDoubleOrNull() ?: 4000.0
            TarifaArmenia.RECARGO_DOMICILIO = dom.toDoubleOrNull() ?: 4000.0
            TarifaArmenia.RECARGO_NOCTURNO = noc.toDoubleOrNull() ?: 500.0

            val rModo = prefs.radarModoFlow.first()
            val rDist = prefs.radarDistanciaFlow.first()
            val rTiempo = prefs.radarTiempoFlow.first()
            val rTodos = prefs.radarMostrarTodosFlow.first()
            MessageProcessor.radarModo = rModo
            MessageProcessor.radarDistanciaKm = rDist.toDoubleOrNull() ?: 3.5
            MessageProcessor.radarTiempoMinutos = rTiempo.toIntOrNull() ?: 10
            // `toBooleanStrictOrNull` accepts only "true" or "false" exactly, so "TRUE" becomes
            // null and then false.
            MessageProcessor.mostrarTodos = rTodos.toBooleanStrictOrNull() ?: false

            // Profile strings are copied as stored, with no trimming or check for blank.
            PerfilConductor.nombre = prefs.nombreFlow.first()
            PerfilConductor.placa = prefs.placaFlow.first()
            PerfilConductor.color = prefs.colorFlow.first()
        }
    }
}
