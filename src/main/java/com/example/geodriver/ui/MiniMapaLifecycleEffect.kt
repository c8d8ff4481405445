/*
 * Disposal result for the mini-map's effect: when disposed, it detaches the given observer from
 * the owner's lifecycle.
 */
package com.example.geodriver.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MiniMapaLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) } }
