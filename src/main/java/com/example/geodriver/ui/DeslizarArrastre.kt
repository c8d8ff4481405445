/*
 * Moves a swipe offset by a drag delta at once, with no animation, so the offset follows each drag
 * step directly.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun deslizarArrastre(desplazamiento: Animatable<Float, AnimationVector1D>, delta: Float) {
    desplazamiento.snapTo(desplazamiento.value + delta)
}
