package com.example.geodriver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * ComposableSingletonsTaximetroScreenKt1 — Tarifas Armenia COP
 */
internal val ComposableSingletonsTaximetroScreenKt1: @Composable ColumnScope.() -> Unit = {
    FilaResumen(label = "Banderazo", valor = TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP))
    FilaResumen(label = "Costo mínimo", valor = TaximetroEngine.formatearValor(TarifaArmenia.COSTO_MINIMO_COP), acento = GeoDesignSystem.Colors.exito)
    DivisorResumen()
    FilaResumen(label = "Por kilómetro", valor = TaximetroEngine.formatearValor(TarifaArmenia.POR_KM_COP))
    FilaResumen(label = "Por minuto", valor = TaximetroEngine.formatearValor(TarifaArmenia.POR_MINUTO_COP))
    DivisorResumen()
    FilaResumen(label = "Recargo fin período", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_FP_COP))
    FilaResumen(label = "Recargo domicilio", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_DOMICILIO))
    FilaResumen(label = "Recargo nocturno", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_NOCTURNO))
}
