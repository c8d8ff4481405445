package com.example.geodriver.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val Digital7: FontFamily = GeoDesignSystem.Typography.digital

/**
 * Panel tipo TABLERO DE INSTRUMENTOS (fondo oscuro + dígitos estilo 7-segmentos).
 * Se usa tanto en reposo como en carrera: lo único que cambia es el contenido
 * (tarifas en reposo vs total + métricas en carrera).
 */
@Composable
private fun PanelInstrumento(
    carrera: EstadoCarrera,
    enCurso: Boolean,
    esOscuro: Boolean,
    velocidad: Int,
) {
    // The when has no else branch, so a new EstadoTaximetro value will not compile until it gets a
    // color here and a label below.
    val colorEvento = when (carrera.estado) {
        EstadoTaximetro.EN_CARRERA -> Instrumento.verde
        EstadoTaximetro.EN_PAUSA   -> Instrumento.ambar
        EstadoTaximetro.FINALIZADO -> Instrumento.verde
        EstadoTaximetro.DETENIDO   -> Instrumento.apagado
    }

    // Relleno vertical según el modo del panel.
    val relleno = if (enCurso) {
        // Vertical padding is 18 dp dark or 12 dp light during a ride, and 16 dp at rest in either
        // mode.
        if (esOscuro) 18.dp else 12.dp
    } else 16.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(GeoDesignSystem.Shapes.redondeoPanel))
            .background(Instrumento.fondo)
            .border(1.dp, colorEvento.copy(alpha = 0.30f), RoundedCornerShape(GeoDesignSystem.Shapes.redondeoPanel))
            .padding(horizontal = GeoDesignSystem.Spacing.estandar, vertical = relleno),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // ── Barra de estado + hora ────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PuntoEstadoPulsante(carrera.estado)
                Text(
                    text = when (carrera.estado) {
                        EstadoTaximetro.EN_CARRERA -> "EN CARRERA"
                        EstadoTaximetro.EN_PAUSA   -> "EN PAUSA"
                        EstadoTaximetro.FINALIZADO -> "FINALIZADO"
                        // The stopped state is shown to the driver as "LIBRE".
                        EstadoTaximetro.DETENIDO   -> "LIBRE"
                    },
                    color = colorEvento,
                    fontSize = 18.sp, fontFamily = Digital7,
                    letterSpacing = 2.sp,
                )
            }
            // The time is captured on first composition and is not refreshed while this panel
            // stays composed.
            val hora = remember { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()) }
            Text(hora, color = Instrumento.textoTenue, fontSize = 18.sp, fontFamily = Digital7)
        }

        // At rest the panel shows the fixed rates instead of a total.
        if (!enCurso) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            // Tarifas vigentes en reposo.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment = Alignment.Top,
            ) {
                DatoEnReposo(
                    "BANDERAZO",
                    TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP),
                    Modifier.weight(1f),
                )
                DatoEnReposo(
                    "MÍNIMO",
                    TaximetroEngine.formatearValor(TarifaArmenia.COSTO_MINIMO_COP),
                    Modifier.weight(1f),
                )
                DatoEnReposo(
                    "POR KM",
                    TaximetroEngine.formatearValor(TarifaArmenia.POR_KM_COP),
                    Modifier.weight(1f),
                )
            }
        } else {
            // ── Total a la vista: grande y centrado a todo el ancho ─────────
            Spacer(Modifier.height(6.dp))
            // Negative totals clamp to 0 and the fraction is dropped by toLong. With a comma
            // grouping separator, 12345.7 becomes "12,345" and then "12.345".
            val totalTexto = String.format("%,d", maxOf(carrera.valorTotal, 0.0).toLong())
                .replace(",", ".")
            // This is the starting size before any calibration, and it is larger in dark mode.
            val base = if (esOscuro) 132f else 88f
            // El tamaño se calibra por cantidad de caracteres y se guarda en caché;
            // mientras se mide, el total queda invisible.
            val idCache = totalTexto.length
            // A plain map, not state, so writing to it never triggers recomposition. It lives as
            // long as this panel stays in composition.
            val cacheTamanos = remember { mutableMapOf<Int, Float>() }
            // The target restarts from the cached size, or from base, whenever the length or the
            // dark mode changes.
            val tamanoObjetivo = remember(idCache, esOscuro) {
                mutableStateOf(cacheTamanos[idCache] ?: base)
            }
            // This is true only for a length not yet in the cache. It is keyed by length alone, so
            // a dark-mode change with a cached length does not measure again.
            val midiendo = remember(idCache) {
                mutableStateOf(idCache !in cacheTamanos)
            }
            val totalTamano = animateFloatAsState(
                targetValue = leerTamano(tamanoObjetivo),
                animationSpec = tween(220),
                label = "tamañoValor",
            )
            // While measuring, the raw target is used instead of the animated value, so the hidden
            // text jumps straight to each trial size rather than easing toward it.
            val totalTamanoMostrado = if (leerMidiendo(midiendo)) {
                leerTamano(tamanoObjetivo)
            } else {
                leerTamanoAnimado(totalTamano)
            }
            val colorTotal = when (carrera.estado) {
                EstadoTaximetro.FINALIZADO -> Instrumento.verde   // cobro final
                else                       -> Instrumento.texto
            }
            // Each layout result is handed to alTenerResultado together with the cache, the
            // measuring flag and the target size it may update.
            Text(
                text = totalTexto,
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (leerMidiendo(midiendo)) 0f else 1f),
                color = colorTotal,
                fontSize = totalTamanoMostrado.sp,
                fontFamily = Digital7,
                letterSpacing = (totalTamanoMostrado / 40).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                onTextLayout = { resultado ->
                    alTenerResultado(cacheTamanos, idCache, midiendo, tamanoObjetivo, resultado)
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$ PESOS",
                    color = Instrumento.textoTenue, fontSize = 14.sp,
                    fontFamily = Digital7, letterSpacing = 4.sp,
                )
                // The "Contando" dot appears only while the meter is running. A finished ride
                // shows only "$ PESOS".
                if (carrera.estado == EstadoTaximetro.EN_CARRERA) {
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.size(7.dp).background(Instrumento.verde, CircleShape))
                    Spacer(Modifier.width(5.dp))
                    Text("Contando", color = Instrumento.verde, fontSize = 14.sp)
                }
                if (carrera.estado == EstadoTaximetro.EN_PAUSA) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "En pausa",
                        color = Instrumento.ambar,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The progress bar appears only while the fare is still under the minimum.
            if (TaximetroEngine.estaBajoElMinimo(carrera)) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                BarraHaciaElMinimo(carrera.valorTotal)
            }

            // Destino.
            if (carrera.barrioDest.isNotEmpty()) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Instrumento.caja)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.LocationOn, null,
                        modifier = Modifier.size(16.dp), tint = Instrumento.verde)
                    Spacer(Modifier.width(8.dp))
                    // Una sola línea; si no cabe se corta con elipsis.
                    Text(
                        text = carrera.barrioDest,
                        color = Instrumento.texto,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        overflow  = TextOverflow.Ellipsis,
                        softWrap  = false,
                        maxLines  = 1,
                    )
                }
            }

            // Tiempo · distancia · velocidad (la velocidad no se muestra al finalizar).
            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
            // A finished ride drops speed, and the remaining two metrics split the width through
            // their weights.
            val mostrarVelocidad = carrera.estado != EstadoTaximetro.FINALIZADO
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Instrumento.caja)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MetricaLCD(TaximetroEngine.formatearTiempo(carrera.tiempoSegundos), "TIEMPO", Modifier.weight(1f))
                SeparadorLCD()
                // One decimal in the default locale, so 3.46 km shows as "3.5 KM" or "3,5 KM".
                MetricaLCD("${String.format("%.1f", carrera.distanciaKm)} KM", "DISTANCIA", Modifier.weight(1f))
                if (mostrarVelocidad) {
                    SeparadorLCD()
                    MetricaLCD("$velocidad KM/H", "VELOCIDAD", Modifier.weight(1f))
                }
            }

        }
    }
}
