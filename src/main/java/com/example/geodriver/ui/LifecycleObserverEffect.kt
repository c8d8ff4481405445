/*
 * Returned from a DisposableEffect so that, once the effect leaves composition, the observer is
 * removed from the owner's lifecycle.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) } }
