/*
 * Holds a queue of pending services shown by a Compose dialog, with the accept and reject
 * callbacks it uses.
 */
package com.example.geodriver.ui

import com.example.geodriver.core.ServicioPendiente

/**
 * Estado observable del diálogo de servicios pendientes en Compose.
 */
object ServicioDialogState {
    val serviciosActivos  = androidx.compose.runtime.mutableStateListOf<ServicioPendiente>()
    var onTomar: ((ServicioPendiente) -> Unit)? = null
    var onRechazar: ((ServicioPendiente) -> Unit)? = null

    fun mostrar(
        servicio:   ServicioPendiente,
        onTomar:    (ServicioPendiente) -> Unit,
        onRechazar: (ServicioPendiente) -> Unit
    ) {
        // The callbacks are shared by the whole queue, and each call replaces them, even for an
        // already queued service.
        ServicioDialogState.onTomar    = onTomar
        ServicioDialogState.onRechazar = onRechazar
        // A duplicate is detected by numeroOrden, and the first object queued is kept.
        if (serviciosActivos.none { it.numeroOrden == servicio.numeroOrden }) {
            serviciosActivos.add(servicio)
        }
    }

    fun remover(servicio: ServicioPendiente) {
        serviciosActivos.remove(servicio)
    }

    fun limpiarTodo() {
        serviciosActivos.clear()
        onTomar    = null
        onRechazar = null
    }

    /** Oculta el primero de la cola */
    fun ocultar() {
        if (serviciosActivos.isNotEmpty()) serviciosActivos.removeAt(0)
    }
}
