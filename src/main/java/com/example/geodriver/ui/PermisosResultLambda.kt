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
