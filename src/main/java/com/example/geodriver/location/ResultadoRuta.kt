/*
 * Immutable value holding a distance in kilometres and a time in minutes.
 */
package com.example.geodriver.location

data class ResultadoRuta(val distanciaKm: Double, val tiempoMinutos: Double)
