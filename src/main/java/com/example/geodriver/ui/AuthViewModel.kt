package com.example.geodriver.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.RegisterRequest
import com.example.geodriver.api.RetrofitClient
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
        const val PREFIJO_BLOQUEO = "BLOQUEO::"
    }

    internal val prefs = DriverPreferences(application)
    val nombreDriver      = prefs.nombreFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val telefonoDriver    = prefs.telefonoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val placaDriver       = prefs.placaFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val colorDriver       = prefs.colorFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val passwordDriver    = prefs.passwordFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val estaAutenticado   = prefs.estaRegistradoFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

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
    private suspend fun asegurarDatosDelUsuario(telefono: String) {
        val app = getApplication<Application>()
        val duenoPrevio = TokenManager.duenoDatos(app)
        val nuevo = telefono.trim()

        if (duenoPrevio.isNotBlank() && duenoPrevio != nuevo) {
            // Un usuario nuevo entra: limpia las carreras sincronizadas del dueno anterior.
            try {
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
            val huerfanas = GeoDriverDatabase.getInstance(app).carreraDao().adoptarHuerfanas(nuevo)
            if (huerfanas > 0) Log.i("AUTH", "Carreras huerfanas adoptadas: $huerfanas")
        } catch (e: Exception) {
            Log.e("AUTH", "Error adoptando huerfanas: ${e.message}")
        }
    }

    /** Si el backend respondio con el codigo "acceso_denegado", devuelve el mensaje de bloqueo. */
    private fun leerBloqueo(e: HttpException): String? {
        return try {
            val json = JSONObject(e.response()?.errorBody()?.string() ?: return null)
            if (json.optString("codigo", "") == "acceso_denegado")
                PREFIJO_BLOQUEO + json.optString("error", "Acceso no autorizado.")
            else null
        } catch (_: Exception) { null }
    }

    /** Mensaje amable para errores HTTP genericos. */
    private fun mensajeHttp(e: HttpException, contexto: String): String {
        Log.w("GEO_ERROR", "HTTP ${e.code()} en $contexto: ${e.message()}")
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
        viewModelScope.launch {
            val tel = telefono.trim()
            try {
                val response = RetrofitClient.api.loginDriver(
                    LoginRequest(tel, password)
                )
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Si no vienen datos financieros confiables, no se tocan los datos locales.
                    val datosFinancierosConfiables =
                        !body.autenticacionBiometrica ||
                        (body.carrerasSync != null && body.resumenFinanciero != null)
                    if (datosFinancierosConfiables) {
                        asegurarDatosDelUsuario(tel)
                    } else {
                        // Solo se registra al que entra como dueno de los datos.
                        TokenManager.guardarDuenoDatos(getApplication<Application>(), tel)
                        Log.w("AUTH", "Respuesta sin datos financieros: NO se tocan datos locales.")
                    }
                    prefs.guardarPerfil(
                        body.nombre,
                        tel,
                        body.placa, body.color, password
                    )
                    PerfilConductor.nombre = body.nombre
                    PerfilConductor.placa = body.placa
                    PerfilConductor.color = body.color

                    TarifaArmenia.BANDERAZO_COP = body.tarifa.banderazo
                    TarifaArmenia.COSTO_MINIMO_COP = body.tarifa.minimo
                    TarifaArmenia.POR_KM_COP = body.tarifa.porKm
                    TarifaArmenia.POR_MINUTO_COP = body.tarifa.porMinuto
                    TarifaArmenia.RECARGO_FP_COP = body.tarifa.recargoFp
                    TarifaArmenia.RECARGO_DOMICILIO = body.tarifa.recargoDom
                    TarifaArmenia.RECARGO_NOCTURNO = body.tarifa.recargoNoct

                    prefs.guardarTarifas(body.tarifa.banderazo, body.tarifa.minimo,
                        body.tarifa.porKm, body.tarifa.porMinuto, body.tarifa.recargoFp,
                        body.tarifa.recargoDom, body.tarifa.recargoNoct)

                    if (!body.accessToken.isNullOrBlank()) {
                        TokenManager.guardarTokens(
                            getApplication<Application>(),
                            body.accessToken,
                            body.refreshToken ?: ""
                        )
                    }
                    if (body.autenticacionBiometrica) {
                        if (!body.sinConexion) {
                            // Solo se restaura el historial cuando la respuesta es CONFIABLE.
                            com.example.geodriver.core.MonitorSeguridad.restaurarCarrerasDeServidor(
                                getApplication(), body.carrerasSync, body.resumenFinanciero
                            )
                        } else {
                            Log.w("AUTH", "Login biométrico sin conexión real: se omite la restauración de datos.")
                        }
                        onResultado(null)
                    } else {
                        onResultado("PENDIENTE:" + (body.modo ?: "facial"))
                    }
                } else {
                    val codigo = response.code()
                    val mensaje = response.body()?.error
                        ?: if (codigo == 401) "Teléfono o contraseña incorrectos"
                        else if (codigo == 404) "No encontramos una cuenta con ese teléfono. ¿Te registraste primero?"
                        else "Error del servidor ($codigo)"
                    onResultado(mensaje)
                }
            } catch (e: HttpException) {
                onResultado(leerBloqueo(e) ?: mensajeHttp(e, "login"))
            } catch (e: IOException) {
                // IOException cubre todo tipo de error de red (no solo "sin internet"):
                // DNS no encontrado, timeout, conexion interrumpida, SSL. Todos reciben
                // un mensaje amable.
                onResultado("No se pudo conectar al servidor. Verifica tu conexion e intenta de nuevo.")
            } catch (e: Exception) {
                android.util.Log.e("GEO_ERROR", "Error inesperado en login: ${e.javaClass.simpleName}: ${e.message}")
                onResultado("Algo salio mal. Intenta de nuevo.")
            }
        }
    }

    fun registrarConBackend(nombre: String, telefono: String, email: String, placa: String, color: String, modelo: String, password: String, onResultado: (String?) -> Unit) {
        viewModelScope.launch {
            val tel = telefono.trim()
            try {
                val response = RetrofitClient.api.registerDriver(
                    RegisterRequest(nombre, tel, email, placa, color, modelo, password)
                )
                if (response.isSuccessful && response.body() != null) {
                    asegurarDatosDelUsuario(tel)
                    val body = response.body()!!
                    prefs.guardarPerfil(nombre, tel, placa, color, password)
                    PerfilConductor.nombre = nombre
                    PerfilConductor.placa = placa
                    PerfilConductor.color = color

                    TarifaArmenia.BANDERAZO_COP = body.tarifa.banderazo
                    TarifaArmenia.COSTO_MINIMO_COP = body.tarifa.minimo
                    TarifaArmenia.POR_KM_COP = body.tarifa.porKm
                    TarifaArmenia.POR_MINUTO_COP = body.tarifa.porMinuto
                    TarifaArmenia.RECARGO_FP_COP = body.tarifa.recargoFp
                    TarifaArmenia.RECARGO_DOMICILIO = body.tarifa.recargoDom
                    TarifaArmenia.RECARGO_NOCTURNO = body.tarifa.recargoNoct

                    prefs.guardarTarifas(body.tarifa.banderazo, body.tarifa.minimo,
                        body.tarifa.porKm, body.tarifa.porMinuto, body.tarifa.recargoFp,
                        body.tarifa.recargoDom, body.tarifa.recargoNoct)

                    onResultado("PENDIENTE:" + (body.modo ?: "facial"))
                } else {
                    val codigo = response.code()
                    val mensaje = response.body()?.error
                        ?: if (codigo == 409) "Ya hay un conductor con ese telefono, email o placa"
                        else "Error del servidor ($codigo)"
                    onResultado(mensaje)
                }
            } catch (e: HttpException) {
                onResultado(mensajeHttp(e, "registro"))
            } catch (e: IOException) {
                onResultado("No se pudo conectar al servidor. Verifica tu conexion e intenta de nuevo.")
            } catch (e: Exception) {
                android.util.Log.e("GEO_ERROR", "Error inesperado en registro: ${e.javaClass.simpleName}: ${e.message}")
                onResultado("Algo salio mal. Intenta de nuevo.")
            }
        }
    }

    fun registrarConductor(nombre: String, telefono: String, placa: String, color: String, password: String) {
        viewModelScope.launch {
            prefs.guardarPerfil(nombre, telefono, placa, color, password)
            PerfilConductor.nombre = nombre
            PerfilConductor.placa = placa
            PerfilConductor.color = color
        }
    }

    fun cerrarSesion() {
        viewModelScope.launch {
            prefs.cerrarSesion()
            TokenManager.limpiarSesion(getApplication<Application>())
        }
    }

    fun guardarTarifas(banderazo: Double, minimo: Double, porKm: Double, porMinuto: Double, recargoFp: Double, recargoDom: Double, recargoNoct: Double) {
        viewModelScope.launch {
            prefs.guardarTarifas(banderazo, minimo, porKm, porMinuto, recargoFp, recargoDom, recargoNoct)
            TarifaArmenia.BANDERAZO_COP = banderazo
            TarifaArmenia.COSTO_MINIMO_COP = minimo
            TarifaArmenia.POR_KM_COP = porKm
            TarifaArmenia.POR_MINUTO_COP = porMinuto
            TarifaArmenia.RECARGO_FP_COP = recargoFp
            TarifaArmenia.RECARGO_DOMICILIO = recargoDom
            TarifaArmenia.RECARGO_NOCTURNO = recargoNoct
        }
    }

    fun guardarRadar(modo: String, distancia: Double, tiempo: Int, mostrarTodos: Boolean) {
        viewModelScope.launch {
            prefs.guardarRadar(modo, distancia, tiempo, mostrarTodos)
            MessageProcessor.radarModo = modo
            MessageProcessor.radarDistanciaKm = distancia
            MessageProcessor.radarTiempoMinutos = tiempo
            MessageProcessor.mostrarTodos = mostrarTodos
        }
    }

    fun cargarTarifasGuardadas() {
        viewModelScope.launch {
            val b = prefs.banderazoFlow.first()
            val m = prefs.minimoFlow.first()
            val k = prefs.porKmFlow.first()
            val min = prefs.porMinutoFlow.first()
            val fp = prefs.recargoFpFlow.first()
            val dom = prefs.recargoDomFlow.first()
            val noc = prefs.recargoNoctFlow.first()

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
            MessageProcessor.mostrarTodos = rTodos.toBooleanStrictOrNull() ?: false

            PerfilConductor.nombre = prefs.nombreFlow.first()
            PerfilConductor.placa = prefs.placaFlow.first()
            PerfilConductor.color = prefs.colorFlow.first()
        }
    }
}
