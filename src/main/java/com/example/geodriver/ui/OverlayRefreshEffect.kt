/*
 * When the effect is disposed, calls FloatingServiceQueue.refrescarOverlaySiHayPendientes with the
 * stored context; creation does nothing.
 */
package com.example.geodriver.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.geodriver.core.FloatingServiceQueue

class OverlayRefreshEffect(private val context: Context) : DisposableEffectResult {
    override fun dispose() { FloatingServiceQueue.refrescarOverlaySiHayPendientes(context) }
}
