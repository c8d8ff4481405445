/*
 * Holds fare values in Colombian pesos: base fee, per-km and per-minute rates, minimum cost and
 * surcharges, all reassignable.
 */
package com.example.geodriver.core

object TarifaArmenia {

    var BANDERAZO_COP: Double = 2000.0
    var POR_KM_COP: Double = 1500.0
    var POR_MINUTO_COP: Double = 165.0
    var COSTO_MINIMO_COP: Double = 6000.0

    // --- Recargos ---
    var RECARGO_FP_COP: Double = 4000.0
    var RECARGO_NOCTURNO: Double = 500.0
    var RECARGO_DOMICILIO: Double = 4000.0
}
