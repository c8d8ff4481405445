package com.example.geodriver.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Pulsing circular status indicator: draws an animated ring behind a fixed dot.
@Composable
private fun CirculoEstadoPulsante(
    activo: Boolean,
    pulsar: Boolean,
    color: Color,
    compacto: Boolean = false
) {
    val transition = rememberInfiniteTransition(label = "pulso")
    // When not both activo and pulsar, the target equals the start value, so the transition keeps
    // running but holds at 1f. Otherwise it grows 1 to 1.4 over 1200 ms and reverses.
    val escala by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (activo && pulsar) 1.4f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "escala"
    )
    // Same duration, easing and repeat mode as escala, so the ring fades to 0 exactly as it
    // reaches full size.
    val alpha by transition.animateFloat(
        initialValue = 0.6f,
        targetValue = if (activo && pulsar) 0f else 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )

    // The outer box leaves room for the scaled ring: 18 × 1.4 = 25.2 fits in 26; 14 × 1.4 = 19.6
    // fits in 20.
    val tamanoExterior = if (compacto) 20.dp else 26.dp
    val tamanoPulso = if (compacto) 14.dp else 18.dp
    val tamanoInterior = if (compacto) 11.dp else 14.dp

    Box(
        modifier = Modifier.size(tamanoExterior),
        contentAlignment = Alignment.Center
    ) {
        if (activo && pulsar) {
            Box(
                modifier = Modifier
                    .size(tamanoPulso)
                    .scale(escala)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(color)
            )
        }
        // Drawn after the ring so the dot stays on top.
        Box(
            modifier = Modifier
                .size(tamanoInterior)
                .clip(CircleShape)
                .background(color)
        )
    }
}
