package com.example.geodriver.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.example.geodriver.core.ServicioPendiente

/**
 * Holds every argument of MapaScreenPanelServicio so the panel can run later as a Composer
 * function; the callbacks are only stored here, never called.
 */
internal class MapaScreenPanelServicioLambda(
    private val servicioPendiente: ServicioPendiente,
    private val bearing: Float?,
    private val distancia: Double?,
    private val enRuta: Boolean,
    private val onCancelar: () -> kotlin.Unit,
    private val onLlegada: () -> kotlin.Unit,
    private val onInicio: () -> kotlin.Unit,
    private val onMenu: () -> kotlin.Unit,
    private val onRecentrar: () -> kotlin.Unit,
    private val modifier: Modifier,
    private val mostrarPanel: Boolean,
    private val cargando: Boolean,
    private val onCerrar: () -> kotlin.Unit,
    private val anchoPx: Int,
    private val altoPx: Int,
    private val offsetPx: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match MapaScreenPanelServicio; composer and changed are supplied fresh
     * on each call.
     */
    override fun invoke(composer: Composer, changed: Int) { MapaScreenPanelServicio(servicioPendiente, bearing, distancia, enRuta, onCancelar, onLlegada, onInicio, onMenu, onRecentrar, modifier, mostrarPanel, cargando, onCerrar, anchoPx, altoPx, offsetPx, composer, changed) }
}
