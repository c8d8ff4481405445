/*
 * Coroutine body that requests a route from the given location to the searched barrio and stores
 * and draws it when one comes back. The recalculating flag is cleared afterwards whichever way the
 * call ends.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.MutableState

import com.example.geodriver.core.RoutingService
import com.example.geodriver.data.Barrio

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.maps.MapLibreMap

internal class MapaScreenRutaBusquedaCoroutine(
    private val loc: android.location.Location,
    private val destino: Barrio,
    private val map: MapLibreMap,
    private val rutaBusquedaState: MutableState<RoutingService.RutaOSRM?>,
    private val recalculandoState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val osrm =
                    RoutingService.obtenerRuta(
                            loc.latitude,
                            loc.longitude,
                            destino.latitud,
                            destino.longitud
                    )
            // A null result leaves the previous route state and its drawing untouched.
            if (osrm != null) {
                setRutaBusqueda(rutaBusquedaState, osrm)
                dibujarRutaBusqueda(map, osrm.coordenadas)
            }
        } finally {
            // This is in finally, so the flag is reset even when routing throws or the coroutine
            // is cancelled.
            setRecalculandoRuta(recalculandoState, false)
        }
    }
}
