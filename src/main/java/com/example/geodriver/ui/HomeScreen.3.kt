package com.example.geodriver.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Swipe-to-reject: drag the card to the side to refuse it,
 * with a red "reject" hint behind it that grows as you drag.
 */
@Composable
private fun DeslizarParaRechazar(
    habilitado: Boolean,
    onRechazar: () -> Unit,
    contenido: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) }
    var ancho by remember { mutableIntStateOf(0) }
    // Threshold is 35% of the measured width, e.g. 1000 px wide gives 350 px; it stays 0 until the
    // first size callback.
    val umbral = ancho * 0.35f
    // Guarding on a zero threshold keeps progress at 0 before measurement instead of dividing by
    // zero; the clamp keeps it within 0..1.
    val progreso = (if (umbral > 0) abs(offset.value) / umbral else 0f).coerceIn(0f, 1f)
    // Matches the release check in onDragEnd, so the "release" text appears exactly when letting
    // go would reject.
    val listo = progreso >= 1f

    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { ancho = it.width }
    ) {
        // Indicación de rechazo detrás (responde al deslizamiento)
        if (progreso > 0.02f) {
            // The hint appears only past 2% progress; its background alpha rises from 0.08 to 0.28
            // at full progress.
            Box(
                Modifier
                    .matchParentSize()
                    .clip(GeoDesignSystem.Shapes.tarjeta)
                    .background(
                        GeoDesignSystem.Colors.alertaPeligro
                            .copy(alpha = 0.08f + 0.2f * progreso)
                    ),
                contentAlignment = if (offset.value < 0) Alignment.CenterEnd else Alignment.CenterStart
            ) {
                Row(
                    Modifier.padding(horizontal = 22.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Close, null,
                        tint = GeoDesignSystem.Colors.alertaPeligro,
                        modifier = Modifier.size((if (listo) 26 else 20).dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (listo) "Suelta para rechazar" else "Rechazar",
                        color = GeoDesignSystem.Colors.alertaPeligro,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // La tarjeta real, desplazada horizontalmente
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .then(
                    if (!habilitado) Modifier
                    else Modifier.pointerInput(ancho) {
                        // Keyed on the width, so the gesture handler restarts with the new width
                        // after a resize.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val umbral = ancho * 0.35f
                                if (umbral > 0f && abs(offset.value) >= umbral) {
                                    // Vuela hacia el lado del arrastre y luego rechaza
                                    val destino = if (offset.value < 0) -ancho.toFloat() else ancho.toFloat()
                                    // Flies the card off to a full width on the drag side, then
                                    // rejects.
                                    scope.launch {
                                        try {
                                            // A non-cancellation failure of this animation still
                                            // reaches onRechazar below.
                                            offset.animateTo(destino, tween(180))
                                        } catch (ce: CancellationException) {
                                            // Cancellation is rethrown so the coroutine stops, and
                                            // onRechazar is then skipped.
                                            throw ce
                                        } catch (e: Throwable) {
                                            // no animar; el rechazo sigue vigente
                                        } finally {
                                            // The card is put back at 0 before onRechazar runs,
                                            // whether or not the animation finished.
                                            offset.snapTo(0f)
                                        }
                                        onRechazar()
                                    }
                                } else {
                                    scope.launch {
                                        try {
                                            // Below the threshold the card springs back with a
                                            // bounce and nothing is rejected.
                                            offset.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                        } catch (ce: CancellationException) {
                                            throw ce
                                        } catch (e: Throwable) {
                                            // If the spring fails, the card still jumps to rest.
                                            offset.snapTo(0f)
                                        }
                                    }
                                }
                            },
                            onDragCancel = {
                                scope.launch {
                                    try {
                                        offset.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                    } catch (ce: CancellationException) {
                                        throw ce
                                    } catch (e: Throwable) {
                                        offset.snapTo(0f)
                                    }
                                }
                            }
                        ) { change, dx ->
                            change.consume()
                            scope.launch {
                                // Each drag delta is applied directly; snapTo stops a running
                                // spring-back, so a new drag takes over mid-animation.
                                offset.snapTo(offset.value + dx)
                            }
                        }
                    }
                )
        ) { contenido() }
    }
}
