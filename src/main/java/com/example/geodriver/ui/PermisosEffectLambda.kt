package com.example.geodriver.ui

private class PermisosEffectLambda(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val context:   android.content.Context,
    private val estado1:   androidx.compose.runtime.MutableState<Boolean>,
    private val estado2:   androidx.compose.runtime.MutableState<Boolean>,
    private val estado3:   androidx.compose.runtime.MutableState<Boolean>,
    private val estado4:   androidx.compose.runtime.MutableState<Boolean>
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * Compose runs this when the effect enters composition and calls dispose on the returned
     * result when it leaves.
     */
    override fun invoke(scope: androidx.compose.runtime.DisposableEffectScope) =
        observarCiclo(lifecycle, context, estado1, estado2, estado3, estado4, scope)
}

/**
 * The effect's body: rereads the four flags on every ON_RESUME, and the result removes the observer.
 */
internal fun observarCiclo(
    lifecycle: androidx.lifecycle.Lifecycle,
    context:   android.content.Context,
    estado1:   androidx.compose.runtime.MutableState<Boolean>,
    estado2:   androidx.compose.runtime.MutableState<Boolean>,
    estado3:   androidx.compose.runtime.MutableState<Boolean>,
    estado4:   androidx.compose.runtime.MutableState<Boolean>,
    scope:     androidx.compose.runtime.DisposableEffectScope
): androidx.compose.runtime.DisposableEffectResult {
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) alResultadoPermiso(context, estado1, estado2, estado3, estado4, true)
    }
    lifecycle.addObserver(observer)
    return PermisosDisposeResult(lifecycle, observer)
}
