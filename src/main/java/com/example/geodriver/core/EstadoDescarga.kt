/*
 * Three download states: inactive, downloading and error.
 */
package com.example.geodriver.core

enum class EstadoDescarga {
    INACTIVA,
    DESCARGANDO,
    ERROR
}
