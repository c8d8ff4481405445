package com.example.geodriver.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlin.ranges.coerceIn

/** Ficha con el número de notas e icono de exclamación. */
@Composable
private fun FichaAlerta(notas: Int) {
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.chip)
            .background(GeoDesignSystem.Colors.alertaClaro)
            .padding(horizontal = 7.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.PriorityHigh,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = GeoDesignSystem.Colors.alertaPeligro
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = if (notas == 1) "1 nota" else "$notas notas",
            color = GeoDesignSystem.Colors.alertaPeligro,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/** Anillo con arco que representa la fracción de tiempo, animada y limitada a 0..1. */
@Composable
private fun AnilloTiempo(fraccion: Float, color: Color, texto: String) {
    // The value is clamped before animating, so a fraction outside 0..1 never sweeps past a full
    // circle or backwards. A new target animates linearly over 900 ms from the value currently
    // shown.
    val fraccionAnimada by animateFloatAsState(
        targetValue = fraccion.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 900, easing = LinearEasing),
        label = "anilloTiempo"
    )
    val divisor = GeoDesignSystem.Colors.bordeDivisor
    Box(
        modifier = Modifier.size(46.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The stroke is centred on the arc's path, so the arc is inset by half its width on
            // each side to keep it inside the canvas. In the 46 dp box with a 3.5 dp stroke, the
            // circle's diameter is 42.5 dp.
            val grosor = 3.5.dp.toPx()
            // The full track ring is drawn first, so the progress arc painted after it sits on
            // top.
            drawArc(
                color = divisor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(grosor / 2, grosor / 2),
                size = Size(size.width - grosor, size.height - grosor),
                style = Stroke(width = grosor, cap = StrokeCap.Round)
            )
            // Starts at -90°, which is 12 o'clock, and sweeps clockwise. For example, a fraction
            // of 0.25 sweeps 90° and ends at 3 o'clock.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * fraccionAnimada,
                useCenter = false,
                topLeft = Offset(grosor / 2, grosor / 2),
                size = Size(size.width - grosor, size.height - grosor),
                style = Stroke(width = grosor, cap = StrokeCap.Round)
            )
        }
        Text(
            text = texto,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Ficha compacta de dato secundario. */
@Composable
private fun FichaDato(icono: ImageVector, texto: String) {
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.chip)
            .background(GeoDesignSystem.Colors.superficieAlta)
            .padding(horizontal = 7.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = GeoDesignSystem.Colors.info
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = texto,
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/** Lectura y escritura del estado booleano usado por TarjetaServicioContenido. */
private fun servicioContenidoValor(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing to the MutableState makes any composable that reads it recompose.
 */
private fun setServicioContenidoValor(state: MutableState<Boolean>, nuevo: Boolean) {
    state.value = nuevo
}
