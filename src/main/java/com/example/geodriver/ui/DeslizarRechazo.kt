/*
 * Animates the swipe offset to the dismissal target over 170 ms, and calls onRechazar only after
 * that animation completes.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun deslizarRechazo(desplazamiento: Animatable<Float, AnimationVector1D>, destino: Float, onRechazar: () -> Unit) {
    desplazamiento.animateTo(destino, tween(170))
    onRechazar()
}
