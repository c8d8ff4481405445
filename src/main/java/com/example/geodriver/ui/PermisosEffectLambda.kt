/*
 * Keeps four permission flags current while a screen is shown, for use as a Compose
 * DisposableEffect. PermisosEffectLambda is the effect body in object form and passes its captured
 * values to observarCiclo. observarCiclo adds a resume observer, then returns a
 * PermisosDisposeResult holding that same lifecycle and observer, so disposal removes exactly what
 * was added. The flags are shared MutableState values that alResultadoPermiso also writes.
 */
package com.example.geodriver.ui

private class PermisosEffectLambda(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val context:   android.content.Context,
    private val tieneUbicacion: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneNotifPost: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneOverlay: androidx.compose.runtime.MutableState<Boolean>,
    private val tieneBateria: androidx.compose.runtime.MutableState<Boolean>
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    override fun invoke(scope: androidx.compose.runtime.DisposableEffectScope) =
        observarCiclo(lifecycle, context, tieneUbicacion, tieneNotifPost, tieneOverlay, tieneBateria, scope)
}

/**
 * The effect's body: rereads the four flags on every ON_RESUME, and the result removes the observer.
 */
internal fun observarCiclo(
    lifecycle: androidx.lifecycle.Lifecycle,
    context:   android.content.Context,
    tieneUbicacion: androidx.compose.runtime.MutableState<Boolean>,
    tieneNotifPost: androidx.compose.runtime.MutableState<Boolean>,
    tieneOverlay: androidx.compose.runtime.MutableState<Boolean>,
    tieneBateria: androidx.compose.runtime.MutableState<Boolean>,
    scope:     androidx.compose.runtime.DisposableEffectScope
): androidx.compose.runtime.DisposableEffectResult {
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) alResultadoPermiso(context, tieneUbicacion, tieneNotifPost, tieneOverlay, tieneBateria, true)
    }
    // A lifecycle that is already resumed replays events up to its current state to a new
    // observer, so ON_RESUME arrives at once and the flags are read immediately.
    lifecycle.addObserver(observer)
    return PermisosDisposeResult(lifecycle, observer)
}
