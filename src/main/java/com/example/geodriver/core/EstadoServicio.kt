/*
 * Four fixed service states: NORMAL, COMPLETADO, CANCELADO, OTRO_LO_TOMO.
 */
package com.example.geodriver.core

enum class EstadoServicio {
    NORMAL,
    COMPLETADO,
    CANCELADO,
    OTRO_LO_TOMO
}
