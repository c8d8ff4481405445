/*
 * Shows a full-screen launch screen: a brand mark springs in, a name lockup fades and rises after
 * it, and two radar rings loop behind the mark on a vertical gradient. One boolean flag, flipped
 * once in a launched effect, moves all four entry animations from their start values to their
 * targets. The ring phase comes from an infinite transition that runs on its own. After a fixed
 * delay, the completion callback is invoked once.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.example.geodriver.ui.theme.GeoDesignSystem

// DURACIÓN: ~1.6 s.
private const val DURACION_SPLASH_MS = 1600L

/** Pantalla de arranque: marca y lockup animados; llama a [onTerminado] al acabar. */
@Composable
fun SplashScreen(onTerminado: () -> Unit) {
    // Starts false so the first frame is drawn with the start values (scale 0.82, alpha 0, offset
    // 26). Flipping it then gives each animateFloatAsState a new target to animate toward.
    var listo by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition. If the screen leaves composition
    // before the delay ends, the coroutine is cancelled and onTerminado is not called.
    LaunchedEffect(Unit) {
        listo = true
        // The 1600 ms wait starts at the same moment the animations start. The lockup finishes at
        // 380 + 520 = 900 ms, leaving about 700 ms of settled screen before the callback.
        kotlinx.coroutines.delay(DURACION_SPLASH_MS)
        onTerminado()
    }

    // Marca: pop-in con resorte (escala y opacidad independientes).
    val escalaMarca by animateFloatAsState(
        targetValue = if (listo) 1f else 0.82f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 200f),
        label = "escalaMarca",
    )
    // This opacity also scales the glow (times 0.9) and the ring alpha, so all of them fade in
    // together over 500 ms.
    val alfaMarca by animateFloatAsState(
        targetValue = if (listo) 1f else 0f,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
        label = "opacidadMarca",
    )

    // Lockup: entra después de la marca (delay, no equilibrio-con-resorte).
    val alfaNombre by animateFloatAsState(
        targetValue = if (listo) 1f else 0f,
        animationSpec = tween(520, delayMillis = 380, easing = FastOutSlowInEasing),
        label = "opacidadNombre",
    )
    // translationY is in pixels, so the 26-unit rise covers a different physical distance
    // depending on screen density. It eases from 26 down to 0, sliding the lockup upward into
    // place.
    val subidaNombre by animateFloatAsState(
        targetValue = if (listo) 0f else 26f,
        animationSpec = tween(520, delayMillis = 380, easing = FastOutSlowInEasing),
        label = "subidaNombre",
    )

    // Anillo de radar que se expande y se apaga.
    val transito = rememberInfiniteTransition(label = "radar")
    // Climbs linearly from 0 to 1 over 1900 ms, then jumps back to 0. It runs for as long as the
    // screen is shown, independent of listo.
    val ondaRadar by transito.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1900, easing = LinearEasing), RepeatMode.Restart),
        label = "onda",
    )

    // Fondo: degradado vertical de marcaProfunda a navFondo.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(GeoDesignSystem.Colors.marcaProfunda, GeoDesignSystem.Colors.navFondo),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Children draw in order, so the glow is at the back, the rings are in the middle and
            // the mark is on top, all centred.
            Box(contentAlignment = Alignment.Center) {
                // Resplandor suave + anillo de radar, detrás de la marca.
                Box(
                    modifier = Modifier
                        .size(260.dp)
                        .graphicsLayer { alpha = alfaMarca * 0.9f }
                        .background(
                            Brush.radialGradient(
                                listOf(GeoDesignSystem.Colors.éxitoRelleno.copy(alpha = 0.18f), Color.Transparent),
                            ),
                            CircleShape,
                        ),
                )
                Canvas(Modifier.size(260.dp)) {
                    // Half of the shorter side, so the widest ring fits inside the 260 dp canvas.
                    val r = size.minDimension / 2f
                    // The two rings are half a cycle apart: at 0.7 the second ring is at (0.7 +
                    // 0.5) % 1 = 0.2. As f goes from 0 to 1, the radius grows from 0.42r to r and
                    // the alpha drops from 0.30 to 0. For example, at f = 0.5 the radius is 0.71r
                    // and the alpha is 0.15 times alfaMarca.
                    listOf(ondaRadar, (ondaRadar + 0.5f) % 1f).forEach { f ->
                        drawCircle(
                            color = GeoDesignSystem.Colors.éxitoRelleno.copy(alpha = 0.30f * (1 - f) * alfaMarca),
                            radius = r * (0.42f + f * 0.58f),
                            style = Stroke(width = 2f),
                        )
                    }
                }
                // Scale and alpha set in graphicsLayer change only drawing, not measured size, so
                // the Column does not shift while the mark grows.
                MarcaTramo(
                    size = 118.dp,
                    modifier = Modifier.graphicsLayer {
                        scaleX = escalaMarca
                        scaleY = escalaMarca
                        alpha = alfaMarca
                    },
                )
            }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.extraLargo))

            LockupTramo(
                size = 26.dp,
                textColor = GeoDesignSystem.Colors.textoSobreOscuro,
                modifier = Modifier.graphicsLayer {
                    // Layout keeps the lockup at its final spot; only the drawn pixels move and
                    // fade.
                    alpha = alfaNombre
                    translationY = subidaNombre
                },
            )
        }
    }
}
