package com.example.geodriver.demanda

import android.util.Log
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.ReporteDemandaRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Manda al backend un reporte de demanda (barrio con lat/lng y número de orden
 * opcional) en background.
 *
 * Silencioso: si no hay sesión o faltan coordenadas no se manda nada, y si el
 * envío falla solo queda en el log.
 */
object DemandaReporter {

    private const val TAG = "DEMANDA_REPORTER"

    fun reportar(barrio: String, latitud: Double, longitud: Double, numeroOrden: String?) {
        // Sin sesión o sin coordenadas no se manda.
        if (ApiClient.token == null) return
        // Exactly (0.0, 0.0) counts as missing coordinates, so a real point there is dropped too.
        if (latitud == 0.0 && longitud == 0.0) return
        // Runs in a new scope that nothing here cancels; the call returns before the request is
        // sent.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null, empty or blank order number is sent as null.
                ApiClient.carreras.reportarDemanda(
                    ReporteDemandaRequest(barrio, latitud, longitud, numeroOrden.orEmpty().ifBlank { null })
                )
                Log.i(TAG, "Demanda reportada: $barrio ($latitud, $longitud)")
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo reportar demanda de $barrio: ${e.message}")
            }
        }
    }
}
