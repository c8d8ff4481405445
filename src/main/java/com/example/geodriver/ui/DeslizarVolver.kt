/*
 * Animates the swipe offset back to zero over 220 ms, and suspends until the animation finishes.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun deslizarVolver(desplazamiento: Animatable<Float, AnimationVector1D>) {
    desplazamiento.animateTo(0f, tween(220))
}
