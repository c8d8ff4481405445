package com.example.geodriver.ui

private class PermisosResultLambda(
    private val context: android.content.Context,
    private val estado1: androidx.compose.runtime.MutableState<Boolean>,
    private val estado2: androidx.compose.runtime.MutableState<Boolean>,
    private val estado3: androidx.compose.runtime.MutableState<Boolean>,
    private val estado4: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Hands the launcher's Boolean result, with all four states, to alResultadoPermiso.
     */
    override fun invoke(concedido: Boolean) =
        alResultadoPermiso(context, estado1, estado2, estado3, estado4, concedido)
}

/**
 * The result is not trusted: the four flags (location, notifications, overlay, battery) are reread.
 */
internal fun alResultadoPermiso(
    context: android.content.Context,
    estado1: androidx.compose.runtime.MutableState<Boolean>,
    estado2: androidx.compose.runtime.MutableState<Boolean>,
    estado3: androidx.compose.runtime.MutableState<Boolean>,
    estado4: androidx.compose.runtime.MutableState<Boolean>,
    concedido: Boolean
) {
    estado1.value = com.example.geodriver.core.PermisosManager.tieneUbicacion(context)
    estado2.value = com.example.geodriver.core.PermisosManager.tieneNotifPost(context)
    estado3.value = com.example.geodriver.core.PermisosManager.tieneOverlay(context)
    estado4.value = com.example.geodriver.core.PermisosManager.estaExentaBateria(context)
}
