package com.example.geodriver.ui

import com.example.geodriver.core.ServicioPendiente
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Estado compartido del servicio activo.
object MapaGlobalState {
    /**
     * Null means there is no active service.
     */
    private val _servicioActivo = MutableStateFlow<ServicioPendiente?>(null)
    val servicioActivo: StateFlow<ServicioPendiente?> = _servicioActivo

    // Solicitud de apertura del mapa; quien la atiende la consume volviéndola a null.
    private val _solicitudAbrirMapa = MutableStateFlow<ServicioPendiente?>(null)
    val solicitudAbrirMapa: StateFlow<ServicioPendiente?> = _solicitudAbrirMapa

    fun setServicio(servicio: ServicioPendiente?) { _servicioActivo.value = servicio }
    /**
     * StateFlow skips a value equal to the current one, so requesting the same service twice
     * before it is consumed emits once.
     */
    fun solicitarAbrirMapa(servicio: ServicioPendiente) { _solicitudAbrirMapa.value = servicio }
    fun consumirSolicitudAbrirMapa() { _solicitudAbrirMapa.value = null }
}
