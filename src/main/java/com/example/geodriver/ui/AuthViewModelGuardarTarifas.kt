/*
 * Publishes a fare table to the backend and then, whether or not that succeeds, saves it to prefs
 * and copies it into the shared TarifaArmenia fields.
 */
package com.example.geodriver.ui

import android.util.Log

import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.TarifaOficialRequest
import com.example.geodriver.core.TarifaArmenia

/**
 * Guarda la tarifa en el backend (panel web) y en este telefono.
 * Si falla la red, igual guarda local.
 */
suspend fun AuthViewModel.runGuardarTarifas(
    banderazo: Double,
    minimo: Double,
    porKm: Double,
    porMinuto: Double,
    recargoFp: Double,
    recargoDom: Double,
    recargoNoct: Double
) {
    try {
        // Each Double is truncated toward zero by toInt, so 2500.9 is sent as 2500; only the local
        // copies below keep the decimals.
        ApiClient.carreras.guardarTarifaOficial(
            TarifaOficialRequest(
                banderazo.toInt(),
                minimo.toInt(),
                porKm.toInt(),
                porMinuto.toInt(),
                recargoFp.toInt(),
                recargoDom.toInt(),
                recargoNoct.toInt()
            )
        )
        Log.d("GEODRIVER_TARIFA", "Tarifa publicada al panel desde la app")
    } catch (e: Exception) {
        // The failure is only logged, and execution continues to the local save.
        Log.w("GEODRIVER_TARIFA", "No se pudo publicar la tarifa, queda solo en este telefono: ${e.message}")
    }
    prefs.guardarTarifas(banderazo, minimo, porKm, porMinuto, recargoFp, recargoDom, recargoNoct)
    // Updates the shared TarifaArmenia fields with the same values written to prefs.
    TarifaArmenia.BANDERAZO_COP = banderazo
    TarifaArmenia.COSTO_MINIMO_COP = minimo
    TarifaArmenia.POR_KM_COP = porKm
    TarifaArmenia.POR_MINUTO_COP = porMinuto
    TarifaArmenia.RECARGO_FP_COP = recargoFp
    TarifaArmenia.RECARGO_DOMICILIO = recargoDom
    TarifaArmenia.RECARGO_NOCTURNO = recargoNoct
}
