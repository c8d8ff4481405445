/*
 * Four taximeter states: DETENIDO, EN_CARRERA, EN_PAUSA, FINALIZADO.
 */
package com.example.geodriver.core

enum class EstadoTaximetro { DETENIDO, EN_CARRERA, EN_PAUSA, FINALIZADO }
