/*
 * Unregisters a HomeScreenReceiver from the given context when the effect is disposed; runCatching
 * swallows the error if it is not registered.
 */
package com.example.geodriver.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReceiverUnregisterEffect(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: HomeScreenReceiver
) : DisposableEffectResult { override fun dispose() { runCatching { context.unregisterReceiver(receiver) } } }
