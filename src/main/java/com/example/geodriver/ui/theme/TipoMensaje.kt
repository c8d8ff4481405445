/*
 * Classifies a message as an error, warning, success or information.
 */
package com.example.geodriver.ui.theme

enum class TipoMensaje {
    ERROR, ADVERTENCIA, EXITO, INFO
}
