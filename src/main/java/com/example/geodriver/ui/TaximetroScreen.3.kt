package com.example.geodriver.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlin.math.max

/** Fuente 7 segmentos. */
private val Digital7: FontFamily = GeoDesignSystem.Typography.digital

/** Barra de progreso hacia el costo mínimo, con lo que falta por cobrar. */
@Composable
private fun BarraHaciaElMinimo(total: Double) {
    val min = TarifaArmenia.COSTO_MINIMO_COP
    // Fill fraction of the bar, clamped to 0..1. A total of half the minimum gives 0.5, and
    // anything at or above the minimum keeps the bar full. Changes animate over 600 ms.
    val prop by animateFloatAsState(
        targetValue = (total / min).coerceIn(0.0, 1.0).toFloat(),
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "haciaElMinimo",
    )
    // Never negative: once the total reaches the minimum this shows zero.
    val falta = max(min - total, 0.0)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "COBRA EL MÍNIMO",
                color = Instrumento.textoTenue,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Text(
                text = "faltan " + TaximetroEngine.formatearValor(falta),
                color = Instrumento.ambar,
                fontSize = 14.sp,
                fontFamily = Digital7,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp))
                .background(Instrumento.caja),
        ) {
            // Width is the animated fraction of the outer track. It is clipped to the same 3.dp
            // corners so the gradient keeps rounded ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth(prop)
                    .fillMaxHeight()
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp))
                    .background(
                        Brush.horizontalGradient(listOf(Instrumento.ambar, Instrumento.verde)),
                    ),
            )
        }
    }
}

@Composable
private fun DatoEnReposo(etiqueta: String, valor: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(Instrumento.caja)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = etiqueta,
            color = Instrumento.textoTenue,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = valor,
            color = Instrumento.textoMedio,
            fontSize = 18.sp,
            fontFamily = Digital7,
            maxLines = 1,
        )
    }
}

/**
 * These wrappers read and write the state object directly, so the callback sees the current value.
 */
private fun readTamanoObjetivo(state: MutableState<Float>): Float = state.value

private fun writeTamanoObjetivo(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readMidiendo(state: MutableState<Boolean>): Boolean = state.value

private fun writeMidiendo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Mientras se mide, reduce el tamaño objetivo de 4 en 4 (sin bajar de 28) hasta que
 * el texto cabe a lo ancho; entonces lo guarda en la caché y termina la medición.
 */
private fun onTamanoMeasured(
    tamanosCache: MutableMap<Int, Float>,
    clave: Int,
    midiendo: MutableState<Boolean>,
    tamanoObjetivo: MutableState<Float>,
    resultado: TextLayoutResult
) {
    // Callbacks that arrive after measuring has finished are ignored, so later re-layouts never
    // change the cached size.
    if (readMidiendo(midiendo)) {
        // Each overflowing layout lowers the target by 4, which triggers another layout and
        // another callback. The floor of 28 ends the loop: a target of 40 goes 36, 32, 28, and
        // then stops even if the text still overflows.
        if (resultado.didOverflowWidth && readTamanoObjetivo(tamanoObjetivo) > 28f) {
            writeTamanoObjetivo(tamanoObjetivo, readTamanoObjetivo(tamanoObjetivo) - 4f)
        } else {
            // Caches the size at which the text fit, or 28 if it never did.
            tamanosCache[clave] = readTamanoObjetivo(tamanoObjetivo)
            writeMidiendo(midiendo, false)
        }
    }
}
