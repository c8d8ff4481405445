package com.example.geodriver.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.UbicacionRequest
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.MessageProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Reporta la posicion del conductor al backend cada 12 segundos
// Con control de acceso: si el backend lo niega, se detiene el reporte y se desconecta
object UbicacionReporter {

    private const val TAG = "UBICACION_REPORTER"
    private const val INTERVALO_MS = 12_000L

    private var ctx: Context? = null

    // Motivo cuando el acceso fue bloqueado
    var motivoBloqueo by mutableStateOf<String?>(null)

    private val handler = Handler(Looper.getMainLooper())
    private var activo = false

    /**
     * Reschedules itself only while activo is set. detener clears it and removes pending posts, so
     * the chain ends even if a run is under way.
     */
    private val tarea = object : Runnable {
        override fun run() {
            reportarAhora()
            if (activo) handler.postDelayed(this, INTERVALO_MS)
        }
    }

    // ctx se guarda para poder desconectar al bloquear el acceso
    fun iniciar(context: Context? = null) {
        // The application context is kept so this object holds no Activity. A null argument keeps
        // the earlier one.
        if (context != null) ctx = context.applicationContext
        // A second chain of tarea would double the reporting rate.
        if (activo) { Log.d(TAG, "Ya estaba activo, no se duplica"); return }
        activo = true
        Log.d(TAG, "▶ Reporter iniciado (cada ${INTERVALO_MS / 1000}s)")
        handler.post(tarea)
    }

    fun detener() {
        if (!activo) return
        activo = false
        handler.removeCallbacks(tarea)
        Log.d(TAG, "⏹ Reporter detenido")
    }

    private fun reportarAhora() {
        val loc = GeoLocationManager.ultimaUbicacion
        if (loc == null) { Log.d(TAG, "Sin GPS aun, se salta este ciclo"); return }
        // (0,0) is treated as having no fix yet.
        if (loc.latitude == 0.0 && loc.longitude == 0.0) {
            Log.d(TAG, "Coordenadas (0,0), se salta este ciclo")
            return
        }
        // Turno inactivo: el conductor esta desconectado y no se reporta
        if (!ConexionManager.estaConectado) {
            Log.d(TAG, "Desconectado (turno inactivo), no se reporta")
            return
        }

        // Estado con el que se reporta: DISPONIBLE u OCUPADO segun MessageProcessor
        val estado = if (MessageProcessor.disponible) "DISPONIBLE" else "OCUPADO"

        // Each cycle launches its own coroutine and doesn't wait for it, so a slow reply can
        // overlap later cycles.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiClient.conductores.reportarUbicacion(
                    UbicacionRequest(
                        latitud = loc.latitude,
                        longitud = loc.longitude,
                        estadoTrabajo = estado
                    )
                )
                if (response.isSuccessful) {
                    Log.d(TAG, "✅ Reportado: ${loc.latitude}, ${loc.longitude} [$estado]")
                    val body = response.body()
                    // Only the exact string "false" blocks access. A null body or any other value
                    // keeps access.
                    if (body?.accesoValido == "false") {
                        // Hay carrera en curso: no se corta el acceso todavia;
                        // un ciclo posterior, ya sin carrera, lo cierra.
                        if (estado == "OCUPADO") {
                            Log.w(TAG, "Acceso bloqueado, pero hay carrera en curso: se espera")
                        } else {
                            Log.w(TAG, "⛔ Acceso bloqueado: ${body.motivo}")
                            // On the main thread, where tarea checks activo and reschedules itself.
                            handler.post { bloquearPorAcceso(body.motivo) }
                        }
                    }
                } else {
                    Log.w(TAG, "Reporte respondio ${response.code()}")
                }
            } catch (e: Exception) {
                // Failures are only logged. The next cycle is scheduled regardless of the outcome.
                Log.w(TAG, "Fallo el reporte (se reintenta luego): ${e.message}")
            }
        }
    }

    // Detiene el reporte y desconecta al conductor
    private fun bloquearPorAcceso(motivo: String?) {
        // Fuera de carrera: se puede detener el reporte de ubicacion y cerrar el canal
        detener()
        motivoBloqueo = motivo ?: "Tu acceso fue bloqueado."
        // Without a stored context, reporting stops but no disconnect is done.
        ctx?.let { ConexionManager.desconectar(it) }
    }
}
