/*
 * Keeps a driver's profile, fare settings and radar settings in the app's Preferences DataStore,
 * reached through `context.dataStore`. Every value is stored as a string: each read side is a Flow
 * that maps the shared `data` stream to one key and falls back to a fixed default when the key is
 * absent. Each `guardar*` function writes its group of keys in a single `edit` transaction.
 * `estaRegistradoFlow` derives a logged-in state from the name key, and `cerrarSesion` wipes every
 * key at once.
 */
package com.example.geodriver.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DriverPreferences(private val context: Context) {

    /**
     * All keys are string keys, so numbers and booleans go in through `toString()` and readers
     * must parse them back; a key of the same name with another type would not match these.
     */
    companion object {
        val KEY_NOMBRE = stringPreferencesKey("driver_nombre")
        val KEY_TELEFONO = stringPreferencesKey("driver_telefono")
        val KEY_PLACA = stringPreferencesKey("driver_placa")
        val KEY_COLOR = stringPreferencesKey("driver_color")
        val KEY_PASSWORD = stringPreferencesKey("driver_password")
        val KEY_ROL = stringPreferencesKey("driver_rol")

        // Tarifas
        val KEY_BANDERAZO = stringPreferencesKey("tarifa_banderazo")
        val KEY_MINIMO = stringPreferencesKey("tarifa_minimo")
        val KEY_POR_KM = stringPreferencesKey("tarifa_por_km")
        val KEY_POR_MINUTO = stringPreferencesKey("tarifa_por_minuto")
        val KEY_RECARGO_FP = stringPreferencesKey("tarifa_recargo_fp")
        val KEY_RECARGO_DOM = stringPreferencesKey("tarifa_recargo_dom")
        val KEY_RECARGO_NOCT = stringPreferencesKey("tarifa_recargo_noct")

        // Radar
        val KEY_RADAR_MODO = stringPreferencesKey("radar_modo")
        val KEY_RADAR_DISTANCIA = stringPreferencesKey("radar_distancia")
        val KEY_RADAR_TIEMPO = stringPreferencesKey("radar_tiempo")
        val KEY_RADAR_MOSTRAR_TODOS = stringPreferencesKey("radar_mostrar_todos")
    }

    // ─── Perfil ───
    val nombreFlow: Flow<String> = context.dataStore.data.map { it[KEY_NOMBRE] ?: "" }
    val telefonoFlow: Flow<String> = context.dataStore.data.map { it[KEY_TELEFONO] ?: "" }
    val placaFlow: Flow<String> = context.dataStore.data.map { it[KEY_PLACA] ?: "" }
    val colorFlow: Flow<String> = context.dataStore.data.map { it[KEY_COLOR] ?: "" }
    val passwordFlow: Flow<String> = context.dataStore.data.map { it[KEY_PASSWORD] ?: "" }
    /**
     * `guardarPerfil` does not write `KEY_ROL`, so this flow shows whatever is already stored
     * there, or "" if nothing is.
     */
    val rolFlow: Flow<String> = context.dataStore.data.map { it[KEY_ROL] ?: "" }

    // ─── Guardar Perfil ───
    suspend fun guardarPerfil(
        nombre: String,
        telefono: String,
        placa: String,
        color: String,
        password: String
    ) {
        // The five keys are committed together, so collectors never see a half-updated profile.
        context.dataStore.edit { prefs ->
            prefs[KEY_NOMBRE] = nombre
            prefs[KEY_TELEFONO] = telefono
            prefs[KEY_PLACA] = placa
            prefs[KEY_COLOR] = color
            prefs[KEY_PASSWORD] = password
        }
    }

    // ─── Tarifas ───
    val banderazoFlow: Flow<String> = context.dataStore.data.map { it[KEY_BANDERAZO] ?: "2000.0" }
    val minimoFlow: Flow<String> = context.dataStore.data.map { it[KEY_MINIMO] ?: "6000.0" }
    val porKmFlow: Flow<String> = context.dataStore.data.map { it[KEY_POR_KM] ?: "1500.0" }
    val porMinutoFlow: Flow<String> = context.dataStore.data.map { it[KEY_POR_MINUTO] ?: "165.0" }
    val recargoFpFlow: Flow<String> = context.dataStore.data.map { it[KEY_RECARGO_FP] ?: "4000.0" }
    val recargoDomFlow: Flow<String> = context.dataStore.data.map { it[KEY_RECARGO_DOM] ?: "4000.0" }
    val recargoNoctFlow: Flow<String> = context.dataStore.data.map { it[KEY_RECARGO_NOCT] ?: "500.0" }

    suspend fun guardarTarifas(
        banderazo: Double,
        minimo: Double,
        porKm: Double,
        porMinuto: Double,
        recargoFp: Double,
        recargoDom: Double,
        recargoNoct: Double
    ) {
        context.dataStore.edit { prefs ->
            prefs[KEY_BANDERAZO] = banderazo.toString()
            prefs[KEY_MINIMO] = minimo.toString()
            prefs[KEY_POR_KM] = porKm.toString()
            prefs[KEY_POR_MINUTO] = porMinuto.toString()
            prefs[KEY_RECARGO_FP] = recargoFp.toString()
            prefs[KEY_RECARGO_DOM] = recargoDom.toString()
            prefs[KEY_RECARGO_NOCT] = recargoNoct.toString()
        }
    }

    // ─── Radar ───
    val radarModoFlow: Flow<String> = context.dataStore.data.map { it[KEY_RADAR_MODO] ?: "hybrid" }
    val radarDistanciaFlow: Flow<String> = context.dataStore.data.map { it[KEY_RADAR_DISTANCIA] ?: "3.5" }
    /**
     * The time is stored from an Int, so it has no decimal point ("10"), unlike the distance
     * ("3.5").
     */
    val radarTiempoFlow: Flow<String> = context.dataStore.data.map { it[KEY_RADAR_TIEMPO] ?: "10" }
    val radarMostrarTodosFlow: Flow<String> = context.dataStore.data.map { it[KEY_RADAR_MOSTRAR_TODOS] ?: "false" }

    /**
     * `mostrarTodos` defaults to false, so a call that omits it overwrites a stored "true" with
     * "false".
     */
    suspend fun guardarRadar(modo: String, distancia: Double, tiempo: Int, mostrarTodos: Boolean = false) {
        context.dataStore.edit { prefs ->
            prefs[KEY_RADAR_MODO] = modo
            prefs[KEY_RADAR_DISTANCIA] = distancia.toString()
            prefs[KEY_RADAR_TIEMPO] = tiempo.toString()
            prefs[KEY_RADAR_MOSTRAR_TODOS] = mostrarTodos.toString()
        }
    }

    // ─── Cerrar Sesión ───
    val estaRegistradoFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        !prefs[KEY_NOMBRE].isNullOrEmpty()
    }

    suspend fun cerrarSesion() {
        // `clear()` removes the tariff and radar keys as well as the profile, so afterwards every
        // flow falls back to its default.
        context.dataStore.edit { it.clear() }
    }
}
