/*
 * Click action for a search result. It centers the map on the chosen barrio at zoom 16, makes that
 * barrio the search destination, drops any earlier search route, places a marker on it, and then
 * closes the search box with its text cleared.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.MutableState

import com.example.geodriver.core.RoutingService
import com.example.geodriver.data.Barrio

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

internal class MapaScreenBuscadorSeleccion(
    private val barrio: Barrio,
    private val maplibreMapState: MutableState<MapLibreMap?>,
    private val destinoBusquedaState: MutableState<Barrio?>,
    private val rutaBusquedaState: MutableState<RoutingService.RutaOSRM?>,
    private val buscadorAbiertoState: MutableState<Boolean>,
    private val textoBusquedaState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Both map calls use ?., so if no map is loaded the state updates still run and only the
        // camera move and the marker are skipped.
        maplibreMap(maplibreMapState)?.setCameraPosition(
                CameraPosition.Builder()
                        .target(LatLng(barrio.latitud, barrio.longitud))
                        .zoom(16.0)
                        .build()
        )
        setDestinoBusqueda(destinoBusquedaState, barrio)
        setRutaBusqueda(rutaBusquedaState, null)
        maplibreMap(maplibreMapState)?.let { dibujarMarcadorBusqueda(it, barrio.latitud, barrio.longitud) }
        setBuscadorAbierto(buscadorAbiertoState, false)
        setTextoBusqueda(textoBusquedaState, "")
    }
}
