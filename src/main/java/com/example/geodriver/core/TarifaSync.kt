package com.example.geodriver.core

import android.content.Context
import android.util.Log
import com.example.geodriver.api.ApiClient
import com.example.geodriver.data.DriverPreferences
import kotlinx.coroutines.flow.first

/**
 * Sincroniza la tarifa oficial con el servidor.
 *
 * Primero aplica la tarifa guardada (sin red) y luego intenta bajar la del
 * servidor; si falla, sigue la guardada.
 */
object TarifaSync {
    private const val TAG = "GEODRIVER_TARIFA"

    /**
     * Saved fares are applied before any network call, so TarifaArmenia holds usable values even
     * when the server is unreachable or the request fails.
     */
    suspend fun sincronizar(context: Context) {
        val prefs = DriverPreferences(context.applicationContext)

        // 1) Aplicar siempre la última tarifa conocida (funciona sin internet).
        aplicarGuardada(prefs)

        // 2) Intentar bajar la oficial del servidor (no rompe si no hay red).
        try {
            val oficial = ApiClient.carreras.tarifaOficial()
            // Persisted before TarifaArmenia is updated, so the next run's saved-fare step starts
            // from the server values even offline.
            prefs.guardarTarifas(
                oficial.banderazo.toDouble(), oficial.minimo.toDouble(), oficial.porKm.toDouble(), oficial.porMinuto.toDouble(),
                oficial.recargoFp.toDouble(), oficial.recargoDomicilio.toDouble(), oficial.recargoNocturno.toDouble()
            )
            TarifaArmenia.BANDERAZO_COP = oficial.banderazo.toDouble()
            TarifaArmenia.COSTO_MINIMO_COP = oficial.minimo.toDouble()
            TarifaArmenia.POR_KM_COP = oficial.porKm.toDouble()
            TarifaArmenia.POR_MINUTO_COP = oficial.porMinuto.toDouble()
            TarifaArmenia.RECARGO_FP_COP = oficial.recargoFp.toDouble()
            TarifaArmenia.RECARGO_DOMICILIO = oficial.recargoDomicilio.toDouble()
            TarifaArmenia.RECARGO_NOCTURNO = oficial.recargoNocturno.toDouble()
            Log.d(TAG, "Tarifa oficial bajada del panel: banderazo=${oficial.banderazo} " +
                    "minimo=${oficial.minimo} km=${oficial.porKm} minuto=${oficial.porMinuto}")
        } catch (e: Exception) {
            // Any failure here leaves TarifaArmenia with the values applied in step 1.
            Log.w(TAG, "No se pudo bajar la tarifa, sigue la guardada: ${e.message}")
        }
    }

    private suspend fun aplicarGuardada(prefs: DriverPreferences) {
        // Pisa los valores de TarifaArmenia (object) con lo guardado/oficial.
        TarifaArmenia.BANDERAZO_COP = prefs.banderazoFlow.first().toDoubleOrNull() ?: 2000.0
        TarifaArmenia.COSTO_MINIMO_COP = prefs.minimoFlow.first().toDoubleOrNull() ?: 6000.0
        TarifaArmenia.POR_KM_COP = prefs.porKmFlow.first().toDoubleOrNull() ?: 1500.0
        TarifaArmenia.POR_MINUTO_COP = prefs.porMinutoFlow.first().toDoubleOrNull() ?: 165.0
        TarifaArmenia.RECARGO_FP_COP = prefs.recargoFpFlow.first().toDoubleOrNull() ?: 4000.0
        TarifaArmenia.RECARGO_DOMICILIO = prefs.recargoDomFlow.first().toDoubleOrNull() ?: 4000.0
        TarifaArmenia.RECARGO_NOCTURNO = prefs.recargoNoctFlow.first().toDoubleOrNull() ?: 500.0
        // Log de confirmación de la tarifa aplicada.
        Log.d(TAG, "Tarifa guardada aplicada: banderazo=${TarifaArmenia.BANDERAZO_COP} " +
                "km=${TarifaArmenia.POR_KM_COP}")
    }
}
