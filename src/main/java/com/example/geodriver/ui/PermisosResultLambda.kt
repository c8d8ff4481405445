/*
 * Turns a Boolean result callback into a refresh of four Compose state flags read from
 * PermisosManager. PermisosResultLambda forwards its granted value to alResultadoPermiso. That
 * function ignores the value and reads every flag again, so a request for one permission also
 * updates the other three.
 */
package com.example.geodriver.ui

private class PermisosResultLambda(
    private val context: android.content.Context,
    private val tieneUbicacion: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneNotifPost: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneOverlay: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneBateria: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(concedido: Boolean) =
        alResultadoPermiso(context, tieneUbicacion, tieneNotifPost, tieneOverlay, tieneBateria, concedido)
}

/**
 * The result is not trusted: the four flags (location, notifications, overlay, battery) are reread.
 */
internal fun alResultadoPermiso(
    context: android.content.Context,
    tieneUbicacion: androidx.compose.runtime.MutableState<Boolean>,
    tieneNotifPost: androidx.compose.runtime.MutableState<Boolean>,
    tieneOverlay: androidx.compose.runtime.MutableState<Boolean>,
    tieneBateria: androidx.compose.runtime.MutableState<Boolean>,
    concedido: Boolean
) {
    // Each assignment to a MutableState recomposes its readers, so the UI shows the fresh value
    // even when the reported result was false.
    tieneUbicacion.value = com.example.geodriver.core.PermisosManager.tieneUbicacion(context)
    tieneNotifPost.value = com.example.geodriver.core.PermisosManager.tieneNotifPost(context)
    tieneOverlay.value = com.example.geodriver.core.PermisosManager.tieneOverlay(context)
    tieneBateria.value = com.example.geodriver.core.PermisosManager.estaExentaBateria(context)
}
