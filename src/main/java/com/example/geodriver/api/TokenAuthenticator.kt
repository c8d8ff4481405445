package com.example.geodriver.api

import android.content.Context
import android.util.Log
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Se ejecuta cuando una peticion recibe 401.
 * Renueva el token re-logueando con las credenciales guardadas y
 * reintenta la peticion original con el token nuevo.
 */
object TokenAuthenticator : Authenticator {

    private const val TAG = "TOKEN_AUTH"

    /** Contexto y credenciales guardadas, para poder re-loguear. */
    @Volatile var appContext: Context? = null
    @Volatile var telefonoGuardado: String? = null
    @Volatile var passwordGuardada: String? = null

    /**
     * Returning null ends the retries, and OkHttp hands the 401 back to the caller unchanged.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Evita bucle infinito si el reintento tambien devuelve 401
        if (contarIntentos(response) >= 2) {
            Log.w(TAG, "Renovacion fallida 2 veces — me rindo (credenciales invalidas?)")
            return null
        }

        // Local copies of the volatile fields, so the blank check and the re-login use the same
        // pair even if another thread changes them.
        val tel = telefonoGuardado
        val pass = passwordGuardada
        if (tel.isNullOrBlank() || pass.isNullOrBlank()) {
            Log.w(TAG, "Sin credenciales guardadas — no se puede renovar")
            return null
        }

        synchronized(this) {
            // Otra peticion concurrente pudo haber renovado ya el token
            val tokenActual = ApiClient.token
            // If the request had no Authorization header, tokenUsado is null, so any stored token
            // counts as already renewed.
            val tokenUsado = response.request.header("Authorization")?.removePrefix("Bearer ")
            if (tokenActual != null && tokenActual != tokenUsado) {
                Log.i(TAG, "Token ya renovado por otra peticion — reutilizando")
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $tokenActual")
                    .build()
            }

            // Re-login sincrono
            return try {
                // Runs on the OkHttp thread while holding the lock, so other 401s wait here and
                // then take the reuse branch above.
                val call = ApiClient.conductoresSync.loginSync(LoginRequest(tel, pass))
                val resp = call.execute()
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    Log.i(TAG, "Token renovado automaticamente")
                    val ctx = appContext
                    if (ctx != null) {
                        TokenManager.guardarSesion(ctx, body)   // persiste + setea ApiClient.token
                    } else {
                        ApiClient.token = body.token
                    }
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${body.token}")
                        .build()
                } else {
                    Log.w(TAG, "Re-login rechazado (HTTP ${resp.code()})")
                    null
                }
            } catch (e: Exception) {
                Log.w(TAG, "Re-login fallo: ${e.message}")
                null
            }
        }
    }

    /** Cuenta cuantos intentos de esta peticion ya se hicieron. */
    private fun contarIntentos(response: Response): Int {
        // Starts at 1 for the current response and adds 1 per priorResponse. A 401 on the first
        // retry gives 2. Redirects in the chain also count.
        var r: Response? = response
        var count = 1
        while (r?.priorResponse != null) {
            count++
            r = r.priorResponse
        }
        return count
    }
}
