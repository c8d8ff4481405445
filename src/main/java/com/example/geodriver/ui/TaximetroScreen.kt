/*
 * Draws the taximeter screen from the engine's state and sends the driver's taps back to that
 * engine. The screen collects TaximetroEngine.estado and passes each new EstadoCarrera down to a
 * dark instrument panel, a three-tab switcher and the body of the chosen tab. Buttons and
 * surcharge chips call the engine directly (start, pause, resume, finish, reset, add or remove a
 * surcharge, close the shift), and the resulting state comes back through the same flow. Two
 * pieces of local state also drive the panel: a GPS speed value polled once a second during a
 * ride, and a per-length cache of font sizes for shrinking the large total until it fits. The tab
 * shown first is read from the shared PantallaActual.pestanaTaximetro value, which the screen then
 * sets back to 0.
 */
package com.example.geodriver.ui

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.EstadoServicio
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.RegistroCarrera
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.esPantallaAnchaGeo
import com.example.geodriver.ui.theme.margenLateralGeo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

// ── Tipografía digital ───────────────────────────────────────────────────────
private val Digital7: FontFamily = GeoDesignSystem.Typography.digital

// ════════════════════════════════════════════════════════════════════════════
// PANTALLA PRINCIPAL
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun TaximetroScreen(navController: NavController) {
    // collectAsState with no initial value needs a StateFlow, so the first frame already has a
    // state. Each new emission recomposes the whole screen and hands the same EstadoCarrera to the
    // panel and to the tab bodies.
    val estado            by TaximetroEngine.estado.collectAsState()
    // The shared tab index is read only once, when the screen first composes. The effect below
    // then writes 0 back to it, and it runs after this read. So another screen can open the
    // taximeter on a chosen tab by setting the value first, and the next entry goes back to tab 0
    // unless someone sets it again.
    var pestana           by remember { mutableIntStateOf(PantallaActual.pestanaTaximetro.value) }
    // Reset a pestaña Carrera.
    LaunchedEffect(Unit) { PantallaActual.pestanaTaximetro.value = 0 }
    val margen            = margenLateralGeo()
    val esTablet          = esPantallaAnchaGeo()
    // This is true for EN_CARRERA, EN_PAUSA and FINALIZADO. A finished ride therefore keeps the
    // panel in ride mode with its total until the engine leaves FINALIZADO.
    val enCarrera         = estado.estado != EstadoTaximetro.DETENIDO

    // ── Velocidad real desde el GPS ──────────────────────────────────────────
    var velocidadKmh by remember { mutableIntStateOf(0) }
    // The effect is keyed on the state enum only. It is cancelled and started again when the enum
    // changes, and it is not restarted when only the distance, time or total changes.
    LaunchedEffect(estado.estado) {
        // Outside EN_CARRERA the speed is set to 0 and the effect ends, so a paused ride shows 0
        // KM/H rather than the last reading.
        if (estado.estado != EstadoTaximetro.EN_CARRERA) {
            velocidadKmh = 0
            return@LaunchedEffect
        }
        // Se relanza cuando cambia el estado, así que el bucle no lo vuelve a comprobar.
        while (true) {
            // A null last location counts as standing still. The speed is read as meters per
            // second, as the conversion below assumes.
            val ms = GeoLocationManager.ultimaUbicacion?.speed ?: 0f
            // Meters per second times 3.6 gives km/h, and toInt drops the fraction. For example,
            // 8.5 m/s gives 30.6, shown as 30. Clamping at zero keeps a negative reading from
            // showing.
            velocidadKmh = (ms * 3.6f).toInt().coerceAtLeast(0)
            // delay can be cancelled, so leaving EN_CARRERA stops this loop between polls. The
            // shown speed can lag the GPS by up to one second.
            delay(1_000L)
        }
    }

    // The bottom bar gets the route name "taximetro", and the Scaffold's inner padding is applied
    // before the side margin so the content clears the bar.
    Scaffold(
        bottomBar      = { BottomNavBar(navController, "taximetro") },
        containerColor = GeoDesignSystem.Colors.fondoPantalla,
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = margen),
            verticalArrangement = Arrangement.Top,
        ) {

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 1 ── Panel instrumento (tablero de avión) ─────────────────────
            PanelInstrumento(estado, enCarrera, esTablet, velocidadKmh)

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 2 ── Pestañas ─────────────────────────────────────────────────
            Pestanas(pestana) { pestana = it }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // 3 ── Contenido según pestaña ───────────────────────────────────
            when (pestana) {
                // The tab indices match the order of the list in Pestanas: 0 Carrera, 1 Resumen, 2
                // Historial. Any other value renders no body.
                0 -> PestanaCarrera(estado, navController)
                1 -> PestanaResumen(estado, navController)
                2 -> PestanaHistorial()
            }
        }
    }
}

/**
 * Panel tipo TABLERO DE INSTRUMENTOS (fondo oscuro + dígitos estilo 7-segmentos).
 * Se usa tanto en reposo como en carrera: lo único que cambia es el contenido
 * (tarifas en reposo vs total + métricas en carrera).
 */
@Composable
private fun PanelInstrumento(
    carrera: EstadoCarrera,
    enCurso: Boolean,
    esTablet: Boolean,
    velocidad: Int,
) {
    // The accent color is chosen from the state and tints the status text and the panel border. A
    // finished ride uses the same green as a running one, and the rest state uses the dimmed
    // color.
    val colorEvento = when (carrera.estado) {
        EstadoTaximetro.EN_CARRERA -> Instrumento.verde
        EstadoTaximetro.EN_PAUSA   -> Instrumento.ambar
        EstadoTaximetro.FINALIZADO -> Instrumento.verde
        EstadoTaximetro.DETENIDO   -> Instrumento.apagado
    }

    // Relleno vertical según el modo del panel.
    val relleno = if (enCurso) {
        // Vertical padding is 18 dp on a tablet or 12 dp on a phone during a ride, and 16 dp at rest
        // on either.
        if (esTablet) 18.dp else 12.dp
    } else 16.dp
    // The border is drawn after the clip with the same rounded shape, using the state color at 30%
    // alpha. Its outline changes color as the ride moves between states.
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
                // The status dot pulses only while a ride is running, and the label beside it
                // follows the same state mapping as the accent color.
                PuntoEstadoPulsante(carrera.estado)
                Text(
                    text = when (carrera.estado) {
                        EstadoTaximetro.EN_CARRERA -> "EN CARRERA"
                        EstadoTaximetro.EN_PAUSA   -> "EN PAUSA"
                        EstadoTaximetro.FINALIZADO -> "FINALIZADO"
                        EstadoTaximetro.DETENIDO   -> "LIBRE"
                    },
                    color = colorEvento,
                    fontSize = 18.sp, fontFamily = Digital7,
                    letterSpacing = 2.sp,
                )
            }
            // The time is formatted once, when this panel enters composition, and remember keeps
            // that string across later recompositions. It uses the device's default locale.
            val hora = remember { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()) }
            Text(hora, color = Instrumento.textoTenue, fontSize = 18.sp, fontFamily = Digital7)
        }

        // At rest the panel shows the three fixed tariff figures. In every other state it shows
        // the live total, indicators and metrics.
        if (!enCurso) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            // Tarifas vigentes en reposo.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the three tariff boxes gets weight 1, so they split the row width
                // equally.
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
            // A negative total is raised to 0, then truncated to whole pesos and grouped. With a
            // default locale that groups with commas, 12345.7 becomes "12,345" and then "12.345".
            val totalTexto = String.format("%,d", maxOf(carrera.valorTotal, 0.0).toLong())
                .replace(",", ".")
            // This is the starting size before any calibration, and it is larger on a tablet.
            val base = if (esTablet) 132f else 88f
            // El tamaño se calibra por cantidad de caracteres y se guarda en caché;
            // mientras se mide, el total queda invisible.
            val idCache = totalTexto.length
            // The cache maps a string length to a font size that fits. It lives only while this
            // ride branch stays composed, so it starts empty again after the panel returns to
            // rest.
            val cacheTamanos = remember { mutableMapOf<Int, Float>() }
            // The target restarts from the cached size, or from base, whenever the length or the
            // tablet layout changes.
            val tamanoObjetivo = remember(idCache, esTablet) {
                mutableStateOf(cacheTamanos[idCache] ?: base)
            }
            // This is true only for a length not yet in the cache. It is keyed by length alone, so
            // a tablet-layout change with a cached length does not measure again.
            val midiendo = remember(idCache) {
                mutableStateOf(idCache !in cacheTamanos)
            }
            // The animated size follows the target over 220 ms. It is read only once measuring
            // ends, through readPanelFloat below.
            val totalTamano = animateFloatAsState(
                targetValue = readTamanoObjetivo(tamanoObjetivo),
                animationSpec = tween(220),
                label = "tamañoValor",
            )
            // While measuring, the raw target is used so that each 4-unit shrink step is laid out
            // at once. After that the animated value takes over, so a switch to a cached size for
            // a new length eases in.
            val totalTamanoMostrado = if (readMidiendo(midiendo)) {
                readTamanoObjetivo(tamanoObjetivo)
            } else {
                readPanelFloat(totalTamano)
            }
            // Only a finished ride paints the total green; running and paused rides use the plain
            // panel text color.
            val colorTotal = when (carrera.estado) {
                EstadoTaximetro.FINALIZADO -> Instrumento.verde   // cobro final
                else                       -> Instrumento.texto
            }
            // Each layout result is handed to onTamanoMeasured together with the cache, the
            // measuring flag and the target size it may update.
            Text(
                text = totalTexto,
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (readMidiendo(midiendo)) 0f else 1f),
                color = colorTotal,
                fontSize = totalTamanoMostrado.sp,
                fontFamily = Digital7,
                letterSpacing = (totalTamanoMostrado / 40).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                onTextLayout = { resultado ->
                    onTamanoMeasured(cacheTamanos, idCache, midiendo, tamanoObjetivo, resultado)
                },
            )
            // Below the total is the currency caption, plus one state hint: "Contando" with a
            // green dot while running, or a bold amber "En pausa" while paused.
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
                // The two hint blocks test different states, so at most one of them appears. A
                // finished ride shows only the currency caption.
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

            // The progress bar toward the minimum fare appears only while the engine reports that
            // this ride is below the minimum.
            if (TaximetroEngine.estaBajoElMinimo(carrera)) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                BarraHaciaElMinimo(carrera.valorTotal)
            }

            // Destino.
            if (carrera.barrioDest.isNotEmpty()) {
                // The destination row appears only when a neighborhood name is set, and an empty
                // name hides the whole row.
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
            val mostrarVelocidad = carrera.estado != EstadoTaximetro.FINALIZADO
            // Every metric has weight 1. With speed shown, the three metrics each take a third of
            // the width; when a ride is finished, time and distance each take half.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Instrumento.caja)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // formatearTiempo turns the elapsed seconds into the panel's time text.
                MetricaLCD(TaximetroEngine.formatearTiempo(carrera.tiempoSegundos), "TIEMPO", Modifier.weight(1f))
                SeparadorLCD()
                // The distance is shown to one decimal place using the default locale's decimal
                // mark. For example, 3.27 km is shown as "3.3 KM".
                MetricaLCD("${String.format("%.1f", carrera.distanciaKm)} KM", "DISTANCIA", Modifier.weight(1f))
                if (mostrarVelocidad) {
                    SeparadorLCD()
                    // The speed value comes from the once-a-second GPS poll in TaximetroScreen,
                    // not from the ride state.
                    MetricaLCD("$velocidad KM/H", "VELOCIDAD", Modifier.weight(1f))
                }
            }

        }
    }
}

/** Barra de progreso hacia el costo mínimo, con lo que falta por cobrar. */
@Composable
private fun BarraHaciaElMinimo(total: Double) {
    // The minimum fare constant is both the full length of the bar and the amount the remaining
    // figure is counted down to.
    val min = TarifaArmenia.COSTO_MINIMO_COP
    // The fill fraction is total divided by minimum, clamped to 0..1 and eased over 600 ms. A
    // total at half the minimum fills half the bar, and any total above the minimum fills it
    // completely.
    val prop by animateFloatAsState(
        targetValue = (total / min).coerceIn(0.0, 1.0).toFloat(),
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "haciaElMinimo",
    )
    // The amount still missing is never negative, so a total that has passed the minimum shows
    // zero remaining.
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
        // The outer box is the 6 dp track in the panel's box color. The inner box covers the
        // animated fraction of the track's width with an amber-to-green gradient.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Instrumento.caja),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(prop)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        Brush.horizontalGradient(listOf(Instrumento.ambar, Instrumento.verde)),
                    ),
            )
        }
    }
}

/**
 * A tariff box shown at rest has a small dimmed label over the value in the digital font. The
 * caller's modifier comes first, so the row's weight sets its width.
 */
@Composable
private fun DatoEnReposo(etiqueta: String, valor: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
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
 * These wrappers only read or write .value. A read during composition still subscribes the caller,
 * so writes made from onTamanoMeasured recompose the panel.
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
    // Layout callbacks that arrive after measuring has finished change nothing. A cached size is
    // never shrunk again while the same length is shown.
    if (readMidiendo(midiendo)) {
        // Each step lowers the target by 4, which recomposes the text and brings a new layout
        // result back here. Starting from 88 on a phone, a total that overflows until 60 passes
        // through 84, 80 and so on down to 60, which is then cached.
        if (resultado.didOverflowWidth && readTamanoObjetivo(tamanoObjetivo) > 28f) {
            writeTamanoObjetivo(tamanoObjetivo, readTamanoObjetivo(tamanoObjetivo) - 4f)
        } else {
            // The loop also stops at 28 even if the text still overflows; that size is cached and
            // the extra width is clipped. Clearing the flag makes the total visible again.
            tamanosCache[clave] = readTamanoObjetivo(tamanoObjetivo)
            writeMidiendo(midiendo, false)
        }
    }
}

@Composable
private fun SeparadorLCD() {
    // A 1 dp by 34 dp vertical rule in the box border color separates the LCD metrics.
    Box(Modifier.width(1.dp).height(34.dp).background(Instrumento.cajaBorde))
}

@Composable
private fun PuntoEstadoPulsante(estadoActual: EstadoTaximetro) {
    // For a running ride, the dot's color is green with a pulsing alpha. Paused, finished and
    // stopped rides get fixed colors, and the else branch covers DETENIDO.
    val color = when (estadoActual) {
        // The pulse animation only runs while a trip is in progress
        EstadoTaximetro.EN_CARRERA -> {
            // The infinite transition is created inside this branch, so it only exists while the
            // state is EN_CARRERA and is disposed when the state leaves it.
            val transition = rememberInfiniteTransition(label = "pulso")
            // Alpha runs from 1 down to 0.2 in 500 ms and then back again, so one full pulse takes
            // one second.
            val alpha = transition.animateFloat(
                initialValue = 1f,
                targetValue = 0.2f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 500, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "pulso"
            )
            // Reading the animated alpha here recomposes the dot on each frame while the pulse
            // runs.
            Instrumento.verde.copy(alpha = alpha.value)
        }
        EstadoTaximetro.EN_PAUSA -> Instrumento.ambar
        EstadoTaximetro.FINALIZADO -> Instrumento.verde
        else -> Instrumento.apagado
    }
    Box(Modifier.size(10.dp).background(color, CircleShape))
}

@Composable
private fun Pestanas(actual: Int, onCambiar: (Int) -> Unit) {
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
        // Each tab's position in this list is the index passed to onCambiar. TaximetroScreen's
        // when block uses the same index, so reordering the list also changes which body each tab
        // opens.
        val tabs = listOf(
            "Carrera" to Icons.Filled.DirectionsCar,
            "Resumen" to Icons.Filled.Receipt,
            "Historial" to Icons.Filled.Schedule
        )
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
                // The selected tab gets the on-color text on the primary background, and the
                // others get secondary text on a transparent background. Selected titles are also
                // bold.
                val contentColor = if (selected) {
                    GeoDesignSystem.Colors.textoSobreColor
                } else {
                    GeoDesignSystem.Colors.textoSecundario
                }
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

@Composable
private fun ControlesCarrera(carrera: EstadoCarrera, context: Context, controller: NavController? = null) {
    // The buttons shown depend on the state. Running offers pause and finish, paused offers
    // continue and finish, finished offers going home, and stopped offers starting a ride.
    when (carrera.estado) {
        EstadoTaximetro.EN_CARRERA -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.Top
            ) {
                BtnContorno("PAUSA", GeoDesignSystem.Colors.ambar, Icons.Default.Pause, Modifier.weight(1f)) { TaximetroEngine.pausar() }
                // Finishing passes the composition's Context to the engine, which receives it as
                // the argument of finalizarYGuardar.
                BtnLleno("FINALIZAR", GeoDesignSystem.Colors.primario, Icons.Default.Stop, Modifier.weight(1f)) { TaximetroEngine.finalizarYGuardar(context) }
            }
        }
        EstadoTaximetro.EN_PAUSA -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.Top
            ) {
                BtnLleno("CONTINUAR", GeoDesignSystem.Colors.primario, Icons.Default.PlayArrow, Modifier.weight(1f)) { TaximetroEngine.reanudar() }
                BtnContorno("FINALIZAR", GeoDesignSystem.Colors.textoSecundario, Icons.Default.Stop, Modifier.weight(1f)) { TaximetroEngine.finalizarYGuardar(context) }
            }
        }
        EstadoTaximetro.FINALIZADO -> {
            // The engine is reset before navigating. navigate to "home" with popUpTo("home")
            // inclusive clears the back stack down to and including the old home entry. With a
            // null controller, only the reset happens.
            BtnLleno("IR A INICIO", GeoDesignSystem.Colors.primario, Icons.Default.Home) {
                TaximetroEngine.resetear()
                controller?.navigate("home") { popUpTo("home") { inclusive = true } }
            }
        }
        EstadoTaximetro.DETENIDO -> {
            // Starting a ride is the only action offered while the meter is stopped.
            BtnLleno("INICIAR CARRERA", GeoDesignSystem.Colors.primario, Icons.Default.PlayArrow) { TaximetroEngine.iniciarCarrera() }
        }
    }
}

/**
 * Pestaña Carrera: los controles del estado actual, los recargos mientras hay carrera, la tarifa
 * vigente y, en reposo, el cierre de turno.
 */
@Composable
private fun PestanaCarrera(estado: EstadoCarrera, navController: NavController) {
    // The Context is taken here once and passed to ControlesCarrera for the finish action.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio)
    ) {
        ControlesCarrera(estado, context, navController)
        // Surcharges can be changed only during an active ride, whether running or paused.
        // Finished and stopped rides do not show the block.
        if (estado.estado == EstadoTaximetro.EN_CARRERA || estado.estado == EstadoTaximetro.EN_PAUSA) {
            BloqueRecargos(estado)
        }
        Column {
            TituloSeccionTaxi("Tarifas Armenia")
            // The tariff card reuses the shared tarifasArmeniaContent lambda, which lists base
            // fare, minimum, per-km, per-minute and the three surcharges.
            TarjetaResumen(tarifasArmeniaContent)
        }
        // Closing the shift is offered only when no ride is in progress and none is waiting in the
        // finished state.
        if (estado.estado == EstadoTaximetro.DETENIDO) BotonCerrarTurno()
        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
    }
}

// This part of the screen file holds two composables: the trip history tab, which shows
// a placeholder when there are no finished trips and otherwise a reversed list of them,
// and a small uppercase section title with an accent bar.
@Composable
private fun PestanaHistorial() {
    // The day's history is read straight from the engine. The list's contents decide between the
    // empty placeholder and the full list.
    val historial = TaximetroEngine.historialDia

    // With no entries, the placeholder card is shown and the function returns early, so the day
    // summary and statistics panels appear only once there is at least one entry.
    if (historial.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.panel)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
                .padding(vertical = GeoDesignSystem.Spacing.extraLargo),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(54.dp)
                    .clip(CircleShape).background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.DirectionsCar,
                    contentDescription = null,
                    modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                    tint = GeoDesignSystem.Colors.textoMuteado
                )
            }
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.medio))
            Text(
                text  = "Sin carreras hoy",
                style = GeoDesignSystem.Typography.subtitulo
            )
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraChico))
            Text(
                text      = "Las carreras finalizadas aparecerán acá",
                style     = GeoDesignSystem.Typography.etiqueta,
                textAlign = TextAlign.Center
            )
        }
        return
    }

    LazyColumn(
        modifier            = Modifier.fillMaxSize(),
        contentPadding      = PaddingValues(
            bottom = GeoDesignSystem.Spacing.extraLargo
        ),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico)
    ) {
        // The day summary and the statistics are the first two items of the lazy list, so they
        // scroll away with the entries below them.
        item { ResumenDiaPanel() }
        item { EstadisticasHistorialPanel() }

        // Newest trips first
        items(historial.asReversed()) { registro ->
            EntradaHistorial(registro)
        }
    }
}

/** Totales del día: lo cobrado, las carreras y la distancia. */
@Composable
private fun ResumenDiaPanel() {
    // The day totals come from the engine's resumenDia flow. collectAsState without an initial
    // value requires that flow to be a StateFlow.
    val resumen by TaximetroEngine.resumenDia.collectAsState()
    Column {
        TituloSeccionTaxi("Resumen del día")
        TarjetaResumen {
            // The day's total is shown in the success color; the trip count and distance use the
            // default row color.
            FilaResumen("Total del día", TaximetroEngine.formatearValor(resumen.totalCOP), GeoDesignSystem.Colors.exito)
            FilaResumen("Carreras", resumen.carreras.toString())
            FilaResumen("Distancia", "${String.format("%.1f", resumen.distanciaKm)} km")
        }
    }
}

/** Promedio por carrera y servicios del día que no acabaron en carrera. */
@Composable
private fun EstadisticasHistorialPanel() {
    val resumen by TaximetroEngine.resumenDia.collectAsState()
    val historial = TaximetroEngine.historialDia
    Column {
        TituloSeccionTaxi("Estadísticas")
        TarjetaResumen {
            // The average is total divided by trip count, with 0 shown when there are no trips.
            // For example, 90.000 over 4 trips shows 22.500.
            FilaResumen(
                "Promedio por carrera",
                TaximetroEngine.formatearValor(if (resumen.carreras > 0) resumen.totalCOP / resumen.carreras else 0.0)
            )
            // The cancelled and taken-by-another counts are taken from the history list itself,
            // not from the resumenDia summary.
            FilaResumen("Cancelados", historial.count { it.estado == EstadoServicio.CANCELADO }.toString())
            FilaResumen("Los tomó otro", historial.count { it.estado == EstadoServicio.OTRO_LO_TOMO }.toString())
        }
    }
}

/** Una entrada del historial: hora y barrio con el valor (o el resultado del servicio), y debajo km y minutos. */
@Composable
private fun EntradaHistorial(registro: RegistroCarrera) {
    TarjetaResumen {
        FilaResumen(
            "${registro.hora} · ${registro.barrio}",
            when (registro.estado) {
                // Only NORMAL entries show an amount, in the success color. The other outcomes
                // show a word in muted color instead of a value.
                EstadoServicio.NORMAL       -> TaximetroEngine.formatearValor(registro.valor)
                EstadoServicio.COMPLETADO   -> "Completado"
                EstadoServicio.CANCELADO    -> "Cancelado"
                EstadoServicio.OTRO_LO_TOMO -> "Lo tomó otro"
            },
            if (registro.estado == EstadoServicio.NORMAL) GeoDesignSystem.Colors.exito else GeoDesignSystem.Colors.textoMuteado
        )
        // The second line shows distance to one decimal place and the recorded minutes for the
        // entry.
        Text(
            "${String.format("%.1f", registro.distanciaKm)} km · ${registro.minutos} min",
            color = GeoDesignSystem.Colors.textoMuteado,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun TituloSeccionTaxi(texto: String) {
    // A section title is a 3 dp by 12 dp primary-colored bar followed by the text in upper case.
    // Kotlin's uppercase() applies the root locale's rules.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.width(3.dp).height(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(GeoDesignSystem.Colors.primario)
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            texto.uppercase(),
            color         = GeoDesignSystem.Colors.textoSecundario,
            fontSize      = 11.sp,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 1.3.sp
        )
    }
}

@Composable
/** Tarjeta estándar para los resúmenes del taxímetro. */
private fun TarjetaResumen(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside this Column's scope, so all children of a card are spaced by
    // the medium spacing and aligned to the start.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.tarjeta
            )
            .padding(GeoDesignSystem.Spacing.estandar),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun DivisorResumen() {
    // A full-width hairline as tall as the thin border size, in the divider color, used between
    // groups of summary rows.
    Box(
        Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

@Composable
private fun MetricaLCD(valor: String, label: String, modifier: Modifier = Modifier) {
    // An LCD metric shows its value in the digital font over a small bold label. Both lines are
    // held to a single line each.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            valor,
            color = Instrumento.texto,
            fontSize = 20.sp,
            fontFamily = Digital7,
            letterSpacing = 1.sp,
            maxLines = 1
        )
        Text(
            label,
            color = Instrumento.textoTenue,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun FilaResumen(
    label: String,
    valor: String,
    color: Color = GeoDesignSystem.Colors.textoPrincipal
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label has weight 1 and the value has none. In a Row the value is measured first and
        // keeps its full width, and the label takes whatever space is left.
        Text(
            label,
            color = GeoDesignSystem.Colors.textoSecundario,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            valor,
            color = color,
            fontSize = 17.sp,
            fontFamily = Digital7
        )
    }
}

// The filled and outlined action buttons, the button that closes the shift,
// and small state readers and writers used by the taximeter screen.

private fun readEstado(state: State<EstadoCarrera>): EstadoCarrera = state.value

// ─────────────────────────────────────────────────────────────────────────────
// COMPONENTES INTERNOS
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun BtnLleno(
    texto: String,
    color: Color,
    icono: ImageVector,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Modifier order matters here. The clip comes before background and clickable, so both the
    // fill and the press ripple follow the button shape. Because padding comes after clickable,
    // the padded area is also tappable.
    Row(
        modifier = modifier
            .heightIn(min = 58.dp)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.medio),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icono,
            contentDescription = null,
            modifier           = Modifier.size(23.dp),
            tint               = GeoDesignSystem.Colors.textoSobreColor,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text       = texto,
            color      = GeoDesignSystem.Colors.textoSobreColor,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines   = 1,
        )
    }
}

@Composable
private fun BtnContorno(
    texto: String,
    color: Color,
    icono: ImageVector,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Same layout as the filled button, but the shape gets a 1.5 dp border in the given color at
    // 55% alpha instead of a fill. The icon and text take the full color.
    Row(
        modifier = modifier
            .heightIn(min = 58.dp)
            .clip(GeoDesignSystem.Shapes.boton)
            .border(1.5.dp, color.copy(alpha = 0.55f), GeoDesignSystem.Shapes.boton)
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.medio),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icono,
            contentDescription = null,
            modifier           = Modifier.size(23.dp),
            tint               = color,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text       = texto,
            color      = color,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines   = 1,
        )
    }
}

@Composable
private fun BotonCerrarTurno() {
    // Tapping anywhere in the row calls the engine's cambioCompleto. The row's height is at least
    // the design system's minimum touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GeoDesignSystem.Spacing.minTouchTarget)
            .clip(GeoDesignSystem.Shapes.boton)
            .clickable { TaximetroEngine.cambioCompleto() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = Icons.Default.RestartAlt,
            contentDescription = null,
            modifier           = Modifier.size(17.dp),
            tint               = GeoDesignSystem.Colors.textoMuteado,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text       = "Cerrar turno",
            color      = GeoDesignSystem.Colors.textoMuteado,
            fontSize   = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSecondIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readPanelFloat(state: State<Float>): Float = state.value

private fun readBarraFloat(state: State<Float>): Float = state.value

private fun readPulsoFloat(state: State<Float>): Float = state.value

// Block of surcharge chips (end of period, delivery and night) with a hint line below them.
// Tapping a chip adds its surcharge, a long press removes it.
@Composable
private fun BloqueRecargos(carrera: EstadoCarrera) {
    // The chips' look comes from the carrera flags, so the highlight changes only after the engine
    // emits a new state in which that flag has changed.
    Column {
        TituloSeccionTaxi("Recargos")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.tarjeta)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.tarjeta)
                .padding(GeoDesignSystem.Spacing.medio),
            verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment = Alignment.Top,
            ) {
                // Guards on the chip's current flag make a repeated tap a no-op, so the surcharge
                // is never requested twice, and a long press on an unselected chip sends nothing.
                // The key passed to the engine and the flag read for `activo` must name the same
                // surcharge.
                ChipRecargo(
                    icono = Icons.Default.LocalGasStation,
                    label = "Fin período",
                    monto = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_FP_COP)}",
                    activo = carrera.recargoFP,
                    modifier = Modifier.weight(1f),
                    onTap = { if (!carrera.recargoFP) TaximetroEngine.agregarRecargo("FP") },
                    onLong = { if (carrera.recargoFP) TaximetroEngine.quitarRecargo("FP") },
                )
                // The key "DOMICILIO", the flag recargoDomicilio and the amount RECARGO_DOMICILIO
                // all refer to the same surcharge. The amount on the chip comes from the tariff
                // constant, not from the ride state.
                ChipRecargo(
                    icono = Icons.Default.DeliveryDining,
                    label = "Domicilio",
                    monto = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_DOMICILIO)}",
                    activo = carrera.recargoDomicilio,
                    modifier = Modifier.weight(1f),
                    onTap = { if (!carrera.recargoDomicilio) TaximetroEngine.agregarRecargo("DOMICILIO") },
                    onLong = { if (carrera.recargoDomicilio) TaximetroEngine.quitarRecargo("DOMICILIO") },
                )
                // The night surcharge follows the same pattern, with the key "NOCTURNO", the flag
                // recargoNocturno and the amount RECARGO_NOCTURNO.
                ChipRecargo(
                    icono = Icons.Default.Bedtime,
                    label = "Nocturno",
                    monto = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_NOCTURNO)}",
                    activo = carrera.recargoNocturno,
                    modifier = Modifier.weight(1f),
                    onTap = { if (!carrera.recargoNocturno) TaximetroEngine.agregarRecargo("NOCTURNO") },
                    onLong = { if (carrera.recargoNocturno) TaximetroEngine.quitarRecargo("NOCTURNO") },
                )
            }

            // The hint tells the driver about the tap and long-press actions wired into each chip.
            Text(
                text = "Toca para agregar · Mantén presionado para quitar",
                color = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PestanaResumen(
    estado: EstadoCarrera,
    navController: NavController? = null
) {
    // The scroll state is remembered so the scroll position survives recompositions while this tab
    // stays selected.
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio)
    ) {
        // === Desglose del cobro (mientras la carrera no esté detenida) ===
        if (estado.estado != EstadoTaximetro.DETENIDO) {
            Column {
                TituloSeccionTaxi("Esta carrera")
                TarjetaResumen {
                    FilaResumen("Banderazo", TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP))
                    // The time charge shown is minutes times the per-minute rate, with minutes
                    // taken as seconds divided by 60.0. For example, 150 s is 2.5 minutes.
                    FilaResumen(
                        "Tiempo · ${TaximetroEngine.formatearTiempo(estado.tiempoSegundos)}",
                        TaximetroEngine.formatearValor((estado.tiempoSegundos / 60.0) * TarifaArmenia.POR_MINUTO_COP)
                    )
                    // The distance charge shown is kilometers times the per-kilometer rate, and
                    // the label shows the distance to two decimals in the default locale.
                    FilaResumen(
                        "Distancia · ${String.format("%.2f", estado.distanciaKm)} km",
                        TaximetroEngine.formatearValor(estado.distanciaKm * TarifaArmenia.POR_KM_COP)
                    )
                    // The surcharge row and its divider are shown only when the ride carries a
                    // positive surcharge amount.
                    if (estado.recargos > 0.0) {
                        DivisorResumen()
                        FilaResumen("Recargos", TaximetroEngine.formatearValor(estado.recargos), GeoDesignSystem.Colors.ambar)
                    }
                    DivisorResumen()
                    // The total comes from the engine's calcularCobroFinal for this state, not
                    // from adding up the rows above it.
                    FilaTotal(TaximetroEngine.formatearValor(TaximetroEngine.calcularCobroFinal(estado)))
                }
            }
        }

        // Botón para regresar al inicio (Si ya terminó el viaje)
        if (estado.estado == EstadoTaximetro.FINALIZADO) {
            // Same reset-then-navigate action as the finish controls on the Carrera tab, so a
            // finished ride can be closed from either tab.
            BtnLleno("IR A INICIO", GeoDesignSystem.Colors.primario, Icons.Default.Home) {
                TaximetroEngine.resetear()
                navController?.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            }
        }

        // === Tarifa vigente (Armenia) ===
        Column {
            TituloSeccionTaxi("Tarifa base · Armenia")
            TarjetaResumen {
                FilaResumen(
                    "Banderazo",
                    TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP)
                )
                FilaResumen(
                    "Valor por kilómetro",
                    TaximetroEngine.formatearValor(TarifaArmenia.POR_KM_COP)
                )
                FilaResumen(
                    "Valor por minuto",
                    TaximetroEngine.formatearValor(TarifaArmenia.POR_MINUTO_COP)
                )
                // The currency row is fixed text, shown along with the per-unit tariffs.
                FilaResumen("Moneda", "COP (pesos)")
            }
        }

        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
    }
}

/** Muestra el total en una fila con la etiqueta a la izquierda y el importe a la derecha. */
@Composable
private fun FilaTotal(valor: String) {
    // The TOTAL label sits on the left and the amount on the right in a larger digital font in the
    // success color.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "TOTAL",
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            letterSpacing = 1.3.sp
        )
        Text(
            text = valor,
            color = GeoDesignSystem.Colors.exito,
            fontFamily = Digital7,
            fontSize = 30.sp
        )
    }
}

/** Chip de recargo con acciones al tocar y al mantener pulsado. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChipRecargo(
    icono: ImageVector,
    label: String,
    monto: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
    onLong: () -> Unit
) {
    // An active chip gets the light amber background, an amber border and amber content; an
    // inactive chip gets the raised surface, the divider border and secondary text.
    val colorFondo = if (activo) GeoDesignSystem.Colors.ambarClaro else GeoDesignSystem.Colors.superficieAlta
    val colorBorde = if (activo) GeoDesignSystem.Colors.ambar else GeoDesignSystem.Colors.bordeDivisor
    val colorContenido = if (activo) GeoDesignSystem.Colors.ambar else GeoDesignSystem.Colors.textoSecundario

    // combinedClickable sends a tap to onTap and a long press to onLongClick. The guards that skip
    // repeated actions live in the caller's lambdas, not here.
    Column(
        modifier = modifier
            .clip(GeoDesignSystem.Shapes.boton)
            .background(colorFondo)
            .border(width = if (activo) 2.dp else 1.dp, color = colorBorde, shape = GeoDesignSystem.Shapes.boton)
            .combinedClickable(onClick = onTap, onLongClick = onLong)
            .padding(horizontal = 6.dp, vertical = GeoDesignSystem.Spacing.medio),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The Box aligns the check badge to the icon's top-end corner, and the badge appears only
        // while the chip is active.
        Box(contentAlignment = Alignment.TopEnd) {
            Icon(
                icono,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorContenido
            )
            if (activo) {
                // The offset moves the 11 dp badge 5 dp right and 3 dp up from that corner without
                // changing the Box's measured size, so it overhangs the icon.
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .offset(x = 5.dp, y = (-3).dp)
                        .clip(CircleShape)
                        .background(GeoDesignSystem.Colors.ambar),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(8.dp),
                        tint = GeoDesignSystem.Colors.sobrePlaca
                    )
                }
            }
        }
        // The label and the amount share the content color, and the label is bold only while the
        // chip is active.
        Text(
            text = label,
            color = colorContenido,
            fontWeight = if (activo) FontWeight.Bold else FontWeight.Medium,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = monto,
            color = colorContenido,
            fontFamily = Digital7,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * tarifasArmeniaContent — Tarifas Armenia COP
 */
internal val tarifasArmeniaContent: @Composable ColumnScope.() -> Unit = {
    FilaResumen(label = "Banderazo", valor = TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP))
    FilaResumen(label = "Costo mínimo", valor = TaximetroEngine.formatearValor(TarifaArmenia.COSTO_MINIMO_COP), color = GeoDesignSystem.Colors.exito)
    DivisorResumen()
    FilaResumen(label = "Por kilómetro", valor = TaximetroEngine.formatearValor(TarifaArmenia.POR_KM_COP))
    FilaResumen(label = "Por minuto", valor = TaximetroEngine.formatearValor(TarifaArmenia.POR_MINUTO_COP))
    DivisorResumen()
    FilaResumen(label = "Recargo fin período", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_FP_COP))
    FilaResumen(label = "Recargo domicilio", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_DOMICILIO))
    FilaResumen(label = "Recargo nocturno", valor = TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_NOCTURNO))
}
