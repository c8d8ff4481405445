/*
 * Holds a global observable flag where true selects the light scheme.
 */
package com.example.geodriver.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TemaApp {
    var modoDia by mutableStateOf(false)
}
