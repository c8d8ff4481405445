package com.example.geodriver.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun SeparadorLCD() {
    Box(Modifier.width(1.dp).height(34.dp).background(Instrumento.cajaBorde))
}

@Composable
private fun PuntoEstadoPulsante(estadoActual: EstadoTaximetro) {
    val color = when (estadoActual) {
        // The pulse animation only runs while a trip is in progress
        EstadoTaximetro.EN_CARRERA -> {
            // Calling the transition inside this branch means it exists only while the trip is
            // running; leaving EN_CARRERA discards it, and coming back restarts the pulse at full
            // alpha.
            val transition = rememberInfiniteTransition(label = "pulso")
            // Alpha fades from 1 to 0.2 in 500 ms and back with Reverse, so one full pulse takes
            // 1000 ms.
            val alpha = transition.animateFloat(
                initialValue = 1f,
                targetValue = 0.2f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 500, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "pulso"
            )
            // Reading alpha.value here recomposes this dot on every animation frame.
            Instrumento.verde.copy(alpha = alpha.value)
        }
        EstadoTaximetro.EN_PAUSA -> Instrumento.ambar
        // Same green as a running trip, but steady, so a finished trip looks different only
        // because it does not pulse.
        EstadoTaximetro.FINALIZADO -> Instrumento.verde
        else -> Instrumento.apagado
    }
    Box(Modifier.size(10.dp).background(color, CircleShape))
}

@Composable
private fun Pestanas(actual: Int, onCambiar: (Int) -> Unit) {
    // Clipping before background and border keeps both on the pill outline; the 5 dp padding
    // insets the selected pill inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.pildora
            )
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val tabs = listOf(
            "Carrera" to Icons.Filled.DirectionsCar,
            "Resumen" to Icons.Filled.Receipt,
            "Historial" to Icons.Filled.Schedule
        )
        // The list position is the tab index sent to onCambiar and compared with actual (0
        // Carrera, 1 Resumen, 2 Historial); reordering the list changes what each index means, and
        // any actual outside 0..2 leaves no tab highlighted.
        tabs.forEachIndexed { visualIndex, (titulo, icono) ->
            val selected = actual == visualIndex
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .clip(GeoDesignSystem.Shapes.pildora)
                    .background(
                        if (selected) {
                            GeoDesignSystem.Colors.primario
                        } else {
                            Color.Transparent
                        }
                    )
                    .clickable { onCambiar(visualIndex) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val contentColor = if (selected) {
                    GeoDesignSystem.Colors.textoSobreColor
                } else {
                    GeoDesignSystem.Colors.textoSecundario
                }
                // The icon is decorative because the title beside it carries the label.
                Icon(
                    imageVector = icono,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = contentColor
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = titulo,
                    color = contentColor,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}
