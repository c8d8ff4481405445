/*
 * Coroutine body that fetches a route from the current position to the active service's
 * destination, stores it, redraws it with the current bearing, and animates the camera to fit the
 * whole route. Exceptions are logged rather than rethrown, and finally resets the loading flag
 * whichever way the block ends.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.geodriver.core.RoutingService
import com.example.geodriver.core.ServicioPendiente
import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

internal class MapaScreenRutaCoroutine(
    private val map: MapLibreMap,
    private val ubicacionActualState: MutableState<LatLng?>,
    private val servicioActivoState: State<ServicioPendiente?>,
    private val rutaOSRMState: MutableState<RoutingService.RutaOSRM?>,
    private val bearingActualState: MutableDoubleState,
    private val anchoPanelPxState: MutableIntState,
    private val altoPanelPxState: MutableIntState,
    private val cargandoState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                // Each !! throws when the location or the active service is missing, so the
                // request is skipped and the outer catch logs the error.
                val ubicacion = ubicacionActual(ubicacionActualState)!!
                val pendiente = servicioActivo(servicioActivoState)!!

                val ruta =
                        RoutingService.obtenerRuta(
                                ubicacion.latitude,
                                ubicacion.longitude,
                                pendiente.latDestino,
                                pendiente.lonDestino
                        )

                // The route is stored before drawing, and dibujarRuta reads it back from state, so
                // a null result is stored as well.
                setRutaOSRM(rutaOSRMState, ruta)
                dibujarRuta(
                        map,
                        rutaOSRM(rutaOSRMState),
                        ubicacionActual(ubicacionActualState),
                        servicioActivo(servicioActivoState),
                        bearingActual(bearingActualState)
                )

                val osrm = rutaOSRM(rutaOSRMState)

                // If the route is null or has no points, the camera stays where it is.
                if (osrm != null && osrm.coordenadas.isNotEmpty()) {
                    try {
                        val builder = LatLngBounds.Builder()
                        // Pairs are read as (latitude, longitude) and converted to MapLibre
                        // LatLng, which differs from the Google LatLng held in the location state.
                        osrm.coordenadas.forEach { builder.include(org.maplibre.android.geometry.LatLng(it.first, it.second)) }

                        // Padding is 110 px on the left and 190 px on top, with panel width + 110
                        // on the right and panel height + 110 on the bottom. For example, a 300 px
                        // wide panel gives 410 px of right padding. The animation lasts 900 ms.
                        map.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        builder.build(),
                                        110,
                                        190,
                                        (anchoPanelPx(anchoPanelPxState) + 110),
                                        (altoPanelPx(altoPanelPxState) + 110)
                                ),
                                900
                        )
                    } catch (e2: Exception) {
                        // Camera errors are caught on their own, so the stored and drawn route
                        // stays and only the framing is lost.
                        android.util.Log.w("MAPA", "Error de cámara: ${e2.message}")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("MAPA", "Error: ${e.message}")
            }
        } finally {
            setCargando(cargandoState, false)
        }
    }
}
