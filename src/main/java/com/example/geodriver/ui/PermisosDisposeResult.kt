/*
 * Detaches the lifecycle observer when the Compose effect is disposed, so no callbacks outlive the
 * composition.
 */
package com.example.geodriver.ui

internal class PermisosDisposeResult(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer:  androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
