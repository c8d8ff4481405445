/*
 * Logs a driver in against the backend and reports the outcome through onResultado: null on
 * success, otherwise a message for the user. On success it stores the session and credentials,
 * replaces local plate and color with non-blank server values, saves the profile both to prefs and
 * to PerfilConductor, then downloads trip history. An IOException falls back to an offline check
 * against the stored phone and password.
 */
package com.example.geodriver.ui

import android.util.Log
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.CarreraSyncManager
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenAuthenticator
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.PerfilConductor
import com.example.geodriver.ui.theme.mensajeAmigable
import kotlinx.coroutines.flow.first
import retrofit2.HttpException
import java.io.IOException

/**
 * Login intentando contra el backend. Primero `login`, luego
 * `miPerfil` para resincronizar la placa y el color desde el servidor.
 * Despues baja el historial de carreras. Sin conexion cae a comparar
 * con los datos guardados localmente.
 */
internal suspend fun AuthViewModel.runLoginConBackend(
    telefono: String,
    password: String,
    onResultado: (String?) -> Unit
) {
    try {
        // Only the phone is trimmed, here and on every later use; the password is always compared
        // and stored exactly as typed.
        val response = ApiClient.conductores.login(LoginRequest(telefono.trim(), password))

        asegurarDatosDelUsuario(telefono)

        TokenManager.guardarSesion(getApplication(), response)
        TokenAuthenticator.telefonoGuardado = telefono.trim()
        TokenAuthenticator.passwordGuardada = password

        // Stored values act as defaults, so a profile call that fails or returns blank fields
        // keeps them and login still succeeds.
        var placa = prefs.placaFlow.first()
        var color = prefs.colorFlow.first()
        try {
            val perfil = ApiClient.conductores.miPerfil()
            if (!perfil.placa.isNullOrBlank()) placa = perfil.placa
            if (!perfil.colorVehiculo.isNullOrBlank()) color = perfil.colorVehiculo
            Log.d("AUTH", "Perfil del backend: placa=$placa color=$color")
        } catch (e: Exception) {
            Log.w("AUTH", "No se pudo traer el perfil: ${e.message}")
        }
        // The name and phone saved here come from the server response, not from what was typed.
        prefs.guardarPerfil(response.nombre, response.telefono, placa, color, password)
        PerfilConductor.nombre = response.nombre
        PerfilConductor.placa = placa
        PerfilConductor.color = color

        // Restaurar el historial desde el backend
        CarreraSyncManager.descargarHistorial(getApplication())
        onResultado(null)
    } catch (e: HttpException) {
        // A non-null lock message from leerBloqueo wins over the status code; e.g. a 401 without
        // one yields the wrong-credentials text.
        val bloqueado = leerBloqueo(e)
        val msg = bloqueado ?: when (e.code()) {
            401, 403 -> "Teléfono o contraseña incorrectos"
            else -> mensajeHttp(e, "login")
        }
        onResultado(msg)
    } catch (e: IOException) {
        // Sin conexion: permitir login local si coincide con lo guardado
        val telefonoGuardado = prefs.telefonoFlow.first()
        val passwordGuardada = prefs.passwordFlow.first()
        // A blank stored phone always denies offline login.
        if (telefonoGuardado.isNotBlank() &&
            telefono.trim() == telefonoGuardado.trim() &&
            password == passwordGuardada) {
            asegurarDatosDelUsuario(telefono)
            onResultado(null)
        } else {
            Log.w("GEO_ERROR", "IOException en login: ${e.message}")
            onResultado("No hay conexión con el servidor. Revisá los datos o el wifi.")
        }
    } catch (e: Exception) {
        // Exceptions that are neither HttpException nor IOException end here.
        onResultado(mensajeAmigable(e))
    }
}
