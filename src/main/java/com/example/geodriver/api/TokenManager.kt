package com.example.geodriver.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Persiste la sesion (token + datos del conductor) para que sobreviva al
 * cierre de la app. Lee el rol del JWT sin depender de una libreria JWT.
 */
object TokenManager {

    private const val PREFS_NOMBRE = "geodriver_sesion"
    private const val KEY_TOKEN = "token"
    private const val KEY_CONDUCTOR_ID = "conductor_id"
    private const val KEY_NOMBRE = "nombre"
    private const val KEY_DUENO_DATOS = "dueno_datos_locales"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NOMBRE, Context.MODE_PRIVATE)

    fun guardarSesion(context: Context, respuesta: LoginResponse) {
        // apply() writes to disk asynchronously. ApiClient.token is set right away, so the next
        // requests use it before the write finishes.
        prefs(context).edit()
            .putString(KEY_TOKEN, respuesta.token)
            .putLong(KEY_CONDUCTOR_ID, respuesta.conductorId)
            .putString(KEY_NOMBRE, respuesta.nombre)
            .apply()
        ApiClient.token = respuesta.token
    }

    /** Recupera la sesion guardada y la deja cargada en ApiClient. */
    fun cargarSesion(context: Context): Boolean {
        // With nothing stored, this also clears any token already in ApiClient.
        val token = prefs(context).getString(KEY_TOKEN, null)
        ApiClient.token = token
        return token != null
    }

    fun haySesion(context: Context): Boolean =
        prefs(context).getString(KEY_TOKEN, null) != null

    /**
     * Returns -1 when no session has been saved.
     */
    fun conductorId(context: Context): Long = prefs(context).getLong(KEY_CONDUCTOR_ID, -1L)

    fun nombreConductor(context: Context): String =
        prefs(context).getString(KEY_NOMBRE, "") ?: ""

    /** Telefono del dueño de los datos locales. */
    fun duenoDatos(context: Context): String =
        prefs(context).getString(KEY_DUENO_DATOS, "") ?: ""

    fun guardarDuenoDatos(context: Context, telefono: String) {
        // Stored trimmed, so duenoDatos never returns surrounding spaces.
        prefs(context).edit().putString(KEY_DUENO_DATOS, telefono.trim()).apply()
    }

    /** Rol del usuario leido del claim "rol" del JWT; por defecto CONDUCTOR. */
    fun rol(context: Context): String {
        val token = prefs(context).getString(KEY_TOKEN, null) ?: return "CONDUCTOR"
        return try {
            // The payload is the second dot-separated JWT segment, in unpadded base64url. A token
            // with fewer segments throws here and falls back to CONDUCTOR. The regex only matches
            // a string value, so a missing or non-string "rol" also gives CONDUCTOR.
            val payload = token.split(".")[1]
            val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING)
            val json = String(bytes, Charsets.UTF_8)
            val m = Regex("\"rol\"\\s*:\\s*\"([^\"]+)\"").find(json)
            m?.groupValues?.get(1) ?: "CONDUCTOR"
        } catch (e: Exception) {
            "CONDUCTOR"
        }
    }

    fun esSuperAdmin(context: Context): Boolean = rol(context) == "SUPER_ADMIN"

    fun limpiarSesion(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_CONDUCTOR_ID)
            .remove(KEY_NOMBRE)
            .apply()  // NO borra KEY_DUENO_DATOS
        ApiClient.token = null
        // Without them a later 401 can no longer log the previous driver back in.
        TokenAuthenticator.telefonoGuardado = null
        TokenAuthenticator.passwordGuardada = null
    }
}
