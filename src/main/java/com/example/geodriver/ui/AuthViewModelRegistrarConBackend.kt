/*
 * Registers a driver with the backend and then logs in with the same phone and password. On
 * success it saves the session, the credentials, the stored profile and the in-memory profile, in
 * that order, and passes null to onResultado. Any failure passes a user-facing Spanish message to
 * onResultado instead. A lost connection after the account already exists gets its own message, so
 * the driver is not told to register again.
 */
package com.example.geodriver.ui

import android.util.Log
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.RegistroRequest
import com.example.geodriver.api.TokenAuthenticator
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.PerfilConductor
import com.example.geodriver.ui.theme.mensajeAmigable
import retrofit2.HttpException
import java.io.IOException

suspend fun AuthViewModel.runRegistrarConBackend(
    nombre: String,
    telefono: String,
    email: String,
    password: String,
    placa: String,
    color: String,
    modelo: String,
    onResultado: (String?) -> Unit
) {
    try {
        // Name, phone, email, placa, color and model are trimmed, and placa is also uppercased.
        // The password is sent exactly as typed.
        ApiClient.conductores.registrar(
            RegistroRequest(
                nombre = nombre.trim(),
                telefono = telefono.trim(),
                email = email.trim(),
                password = password,
                placa = placa.trim().uppercase(),
                colorVehiculo = color.trim(),
                modeloVehiculo = modelo.trim()
            )
        )

        // The account exists from here on: a lost connection now is told as such, not as a failed
        // registration that a retry would then hit as an already-registered phone.
        val loginResp = try {
            // An HTTP error from this login is not caught by the inner block. It reaches the outer
            // handler and is reported with the registration texts.
            ApiClient.conductores.login(LoginRequest(telefono.trim(), password))
        } catch (e: IOException) {
            onResultado("Tu cuenta quedó creada. Iniciá sesión cuando vuelvas a tener conexión.")
            return
        }
        asegurarDatosDelUsuario(telefono)
        TokenManager.guardarSesion(getApplication(), loginResp)
        TokenAuthenticator.telefonoGuardado = telefono.trim()
        TokenAuthenticator.passwordGuardada = password

        // Name and phone are taken from the login response, while placa and color are taken from
        // the form.
        prefs.guardarPerfil(
            nombre = loginResp.nombre,
            telefono = loginResp.telefono,
            placa = placa.trim().uppercase(),
            color = color.trim(),
            password = password
        )

        // Once nombre is non-blank, PerfilConductor.asegurarCargado returns early and does not
        // reload these values from preferences.
        PerfilConductor.nombre = loginResp.nombre
        PerfilConductor.placa = placa.trim().uppercase()
        PerfilConductor.color = color.trim()

        onResultado(null)
    } catch (e: HttpException) {
        // A non-null message from leerBloqueo takes precedence over the status-code texts below.
        val mensajeBloqueo = leerBloqueo(e)
        onResultado(
            mensajeBloqueo
                ?: when (e.code()) {
                    409 -> "Ese teléfono ya está registrado. Probá iniciando sesión."
                    400 -> "Revisá los datos: hay algo que el servidor no aceptó."
                    else -> mensajeHttp(e, "registro")
                }
        )
    } catch (e: IOException) {
        Log.w("GEO_ERROR", "IOException en registro: ${e.message}")
        onResultado("Para crear tu cuenta necesitás conexión. Revisá los datos o el wifi.")
    } catch (e: Exception) {
        onResultado(mensajeAmigable(e))
    }
}
