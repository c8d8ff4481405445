package com.example.geodriver.location

import com.example.geodriver.core.RoutingService

/**
 * Distancia y tiempo por carretera entre dos puntos, tomados de la ruta de RoutingService.
 */
object DistanceCalculator {

    /** Lanza una excepción si no se obtuvo ruta. */
    suspend fun calcularRuta(latO: Double, lonO: Double, latD: Double, lonD: Double): ResultadoRuta {
        val ruta = RoutingService.obtenerRuta(latO, lonO, latD, lonD)
            ?: throw IllegalStateException("Sin ruta")
        return ResultadoRuta(ruta.distanciaMetros / 1000.0, ruta.tiempoSegundos / 60.0)
    }
}
