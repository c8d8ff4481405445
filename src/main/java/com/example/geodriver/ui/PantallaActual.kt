/*
 * Global navigation state: the route starts at "home" and the pestanaTaximetro index starts at 0.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Estado compartido de navegación.
object PantallaActual {
    var ruta           = mutableStateOf("home")
    var pestanaTaximetro = mutableStateOf(0)
}
