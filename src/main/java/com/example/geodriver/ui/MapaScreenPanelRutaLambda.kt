package com.example.geodriver.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.example.geodriver.core.RoutingService
import com.example.geodriver.data.Barrio

/**
 * Captures every argument of MapaScreenPanelRuta so the panel can be run later as a Composer
 * function.
 */
internal class MapaScreenPanelRutaLambda(
    private val barrio: Barrio,
    private val ruta: RoutingService.RutaOSRM?,
    private val mostrarRuta: Boolean,
    private val bearing: Float?,
    private val distancia: Double?,
    private val cargando: Boolean,
    private val recalculando: Boolean,
    private val onDismiss: () -> Unit,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val anchoPx: Int,
    private val altoPx: Int,
    private val offsetPx: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match MapaScreenPanelRuta; composer and changed come from the caller on
     * each call.
     */
    override fun invoke(composer: Composer, changed: Int) { MapaScreenPanelRuta(barrio, ruta, mostrarRuta, bearing, distancia, cargando, recalculando, onDismiss, onClick, modifier, enabled, anchoPx, altoPx, offsetPx, composer, changed) }
}
