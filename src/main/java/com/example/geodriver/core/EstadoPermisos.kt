package com.example.geodriver.core

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mantiene el estado actual de permisos sensibles a nivel de aplicación.
 *
 * Solo se vigila el permiso de superposición ([Estado.overlay]).
 */
object EstadoPermisos {
    /**
     * Until revisarAhora runs, overlay defaults to true, so collectors see the permission as
     * granted.
     */
    data class Estado(
        val overlay: Boolean = true
    )

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado

    /** Vuelve a leer el estado real ahora mismo. */
    fun revisarAhora(context: Context) {
        _estado.value = Estado(
            overlay = Settings.canDrawOverlays(context)
        )
    }

}
