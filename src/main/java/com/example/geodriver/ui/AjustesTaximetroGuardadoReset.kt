package com.example.geodriver.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// --- Resetear el cartel de "Guardado" después de 2.5 segundos ---
internal suspend fun resetGuardadoExitosoTaximetro(guardadoExitoso: MutableState<Boolean>) {
    // Cancelling during the delay leaves the "Guardado" banner showing.
    delay(2500)
    guardadoExitoso.value = false
}
