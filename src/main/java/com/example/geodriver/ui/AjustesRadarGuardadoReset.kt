/*
 * Suspends 2.5 seconds, then sets the flag false; cancelling during the delay leaves it true.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetGuardadoExitosoRadar(
    guardadoExitoso: MutableState<Boolean>
) {
    delay(2500)
    guardadoExitoso.value = false
}
