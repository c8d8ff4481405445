/*
 * Builds the screen for tuning the radar that filters nearby services, and draws a live preview of
 * that radar around the last known position. The composable reads four saved values from the view
 * model's flows and copies them into local editable state. It compares the local and saved values
 * on every recomposition to decide whether the save button is enabled. Neighbourhood coordinates
 * are projected once into kilometre offsets from the last position and passed to VisorRadar with
 * the chosen radius and mode. VisorRadar animates the ring and colours each point, and the small
 * private composables below supply labels, mode pills, the large value readout and the slider
 * colours.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.data.BarriosData
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoMensaje
import com.example.geodriver.ui.theme.TipoMensaje
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Ajustes del radar de servicios cercanos.
 *
 * Bloques:
 *  · Visor en vivo: un radar dibujado con los barrios proyectados desde la
 *    última ubicación conocida.
 *  · Cómo medir: por distancia en línea recta o por tiempo de conducción.
 *  · Radio o tiempo máximo.
 *  · Servicios fuera del radio: mostrarlos todos o solo los de dentro.
 */
@Composable
fun AjustesRadarScreen(authViewModel: AuthViewModel, navController: NavController) {

    // ── Lee los valores guardados del radar ──
    val radarModoGuardado = authViewModel.radarModoFlow.collectAsState().value
    // The distance, time and show-all values come in as strings and are parsed further down.
    // collectAsState makes any new emission recompose the whole screen.
    val radarDistanciaGuardada = authViewModel.radarDistanciaFlow.collectAsState().value
    val radarTiempoGuardado = authViewModel.radarTiempoFlow.collectAsState().value
    val radarMostrarTodosGuardado = authViewModel.radarMostrarTodosFlow.collectAsState().value

    // ── Estado local mientras se editan ──
    var radarModo by remember(radarModoGuardado) { mutableStateOf(radarModoGuardado) }
    // Each local copy is keyed on its saved value, so a new emission from the flow resets that
    // copy and drops any edit in progress.
    var radarMostrarTodos by remember(radarMostrarTodosGuardado) {
        // toBooleanStrictOrNull accepts only exactly "true" or "false"; any other text falls back
        // to false.
        mutableStateOf(radarMostrarTodosGuardado.toBooleanStrictOrNull() ?: false)
    }
    var radarDistancia by remember(radarDistanciaGuardada) {
        mutableFloatStateOf(radarDistanciaGuardada.toFloatOrNull() ?: 3.5f)
    }
    var radarTiempo by remember(radarTiempoGuardado) {
        // Unparseable text falls back to 3.5 km for distance and 10 min for time. The
        // unsaved-changes check repeats the same fallbacks, so changing one place without the
        // other would make the screen report changes that were never made.
        mutableFloatStateOf(radarTiempoGuardado.toFloatOrNull() ?: 10f)
    }

    // ── ¿Guardado exitoso? ──
    var guardadoExitoso by remember { mutableStateOf(false) }

    // ── ¿Hay cambios sin guardar? ──
    val hayCambiosRadar = radarModo != radarModoGuardado ||
            radarMostrarTodos != (radarMostrarTodosGuardado.toBooleanStrictOrNull() ?: false) ||
            radarDistancia != (radarDistanciaGuardada.toFloatOrNull() ?: 3.5f) ||
            radarTiempo != (radarTiempoGuardado.toFloatOrNull() ?: 10f)

    // Última posición conocida + barrios ya convertidos a km desde ella, hasta
    // RADIO_MAX_KM y ordenados por distancia.
    val ultima = remember { GeoLocationManager.ultimaUbicacion }
    // Recomputed only when ultima changes. Because ultima is remembered without keys, it is read
    // once when the screen enters composition, and a GPS fix that arrives later does not show
    // until the screen is composed again. With no position the list is empty.
    val barriosCercanos = remember(ultima) {
        val origen = ultima ?: return@remember emptyList<BarrioEnRadar>()
        // Flat projection around the origin. Metres per degree of latitude is taken as constant,
        // while metres per degree of longitude shrinks with the cosine of the origin latitude. At
        // latitude 4.5° the cosine is about 0.997, which gives roughly 110,975 m per degree of
        // longitude.
        val mPorLat = 110_540.0
        val mPorLon = 111_320.0 * cos(Math.toRadians(origen.latitude))
        // distinctBy keeps only the first entry for each name, so a repeated name is drawn and
        // counted once.
        BarriosData.barrios
            .distinctBy { it.nombre }
            .map { b ->
                val dx = ((b.longitud - origen.longitude) * mPorLon / 1000.0).toFloat()
                // Positive dx is east and positive dy is north, both in km. Example at latitude
                // 4.5°: a point 0.01° east and 0.02° north gives dx ≈ 1.11 km, dy ≈ 2.21 km and a
                // distance of about 2.47 km.
                val dy = ((b.latitud - origen.latitude) * mPorLat / 1000.0).toFloat()
                // The straight-line distance is the length of the offset vector. Points beyond
                // RADIO_MAX_KM are then dropped, so every drawn point lies inside the outer ring.
                // Sorting by distance makes nearer points paint first and farther ones on top.
                BarrioEnRadar(b.nombre, dx, dy, sqrt(dx * dx + dy * dy))
            }
            .filter { it.distanciaKm <= RADIO_MAX_KM }
            .sortedBy { it.distanciaKm }
    }
    // Counts against the target radius, not the animated one. The number under the visor therefore
    // changes at once, while the green dots catch up as the ring animates. In time mode the count
    // is computed but not shown.
    val barriosDentro = barriosCercanos.count { it.distanciaKm <= radarDistancia }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = GeoDesignSystem.Spacing.chico, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back control: a circular touch target of the design system's minimum size that
                // pops the navigation back stack.
                Box(
                    modifier = Modifier
                        .size(GeoDesignSystem.Spacing.minTouchTarget)
                        .clip(CircleShape)
                        .clickable { navController.popBackStack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, "Volver",
                        modifier = Modifier.size(22.dp),
                        tint = GeoDesignSystem.Colors.textoPrincipal
                    )
                }
                Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
                Text(text = "Ajustes del radar", style = GeoDesignSystem.Typography.tituloDestacado)
            }
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GeoDesignSystem.Colors.fondoPantalla)
                    .navigationBarsPadding()
                    .padding(GeoDesignSystem.Spacing.estandar)
            ) {
                // The success text is filled only while guardadoExitoso is true.
                GeoMensaje(
                    texto = if (guardadoExitoso) "Configuración guardada" else "",
                    tipo = TipoMensaje.EXITO
                )
                // El aviso de guardado se apaga solo tras un rato.
                if (guardadoExitoso) {
                    // The effect is keyed on the flag, so it starts when the flag turns true and
                    // resets it after 2000 ms. A second save while the message is still showing
                    // does not restart the timer, because the key has not changed.
                    LaunchedEffect(guardadoExitoso) {
                        delay(2000)
                        guardadoExitoso = false
                    }
                    Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
                }
                // Background, icon tint and label all follow hayCambiosRadar. The click is
                // disabled whenever the local values match the saved ones.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GeoDesignSystem.Size.botonAlto)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(
                            if (hayCambiosRadar) GeoDesignSystem.Colors.primario
                            else GeoDesignSystem.Colors.superficieAlta
                        )
                        .clickable(enabled = hayCambiosRadar) {
                            // Time is passed as whole minutes, while distance keeps its
                            // half-kilometre float value.
                            authViewModel.guardarRadar(
                                radarModo, radarDistancia.toDouble(), radarTiempo.roundToInt(), radarMostrarTodos
                            )
                            // The confirmation flag is set right after the call, without waiting
                            // for any result from guardarRadar.
                            guardadoExitoso = true
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The icon has no content description because the label beside it carries the
                    // meaning.
                    Icon(
                        Icons.Default.Save, null, modifier = Modifier.size(19.dp),
                        tint = if (hayCambiosRadar) GeoDesignSystem.Colors.textoSobreColor
                               else GeoDesignSystem.Colors.textoMuteado
                    )
                    Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
                    Text(
                        text = if (hayCambiosRadar) "Guardar cambios" else "Todo guardado",
                        color = if (hayCambiosRadar) GeoDesignSystem.Colors.textoSobreColor
                                else GeoDesignSystem.Colors.textoMuteado,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = GeoDesignSystem.Colors.fondoPantalla
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GeoDesignSystem.Spacing.estandar),
            verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.largo)
        ) {
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraChico))

            // ── Visor: el radar sobre los barrios de Armenia ──
            VisorRadar(
                barrios = barriosCercanos,
                radioKm = radarDistancia,
                modoDistancia = radarModo == "distancia",
                tieneUbicacion = ultima != null,
                dentroDelRadio = barriosDentro
            )

            // ── Cómo medir ──
            Column {
                Etiqueta("Filtrar por")
                // The two pills split the row equally through weight(1f). Tapping one changes only
                // local state, which is not stored until the save button is pressed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.pildora)
                        .background(GeoDesignSystem.Colors.superficieTarjeta)
                        .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.pildora)
                        .padding(5.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OpcionModo(
                        icono = Icons.Default.Place, texto = "Distancia",
                        seleccionado = radarModo == "distancia", modifier = Modifier.weight(1f)
                    ) { radarModo = "distancia" }
                    OpcionModo(
                        icono = Icons.Default.Timer, texto = "Tiempo",
                        seleccionado = radarModo == "tiempo", modifier = Modifier.weight(1f)
                    ) { radarModo = "tiempo" }
                }
            }

            // ── Sensibilidad: km en línea recta o minutos de conducción ──
            Column {
                // Any mode text other than "distancia", including an unexpected saved value, takes
                // the time branch here and in the visor. In that case neither pill appears
                // selected.
                Etiqueta(if (radarModo == "distancia") "Radio máximo" else "Tiempo máximo")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.panel)
                        .background(GeoDesignSystem.Colors.superficieTarjeta)
                        .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
                        .padding(GeoDesignSystem.Spacing.estandar)
                ) {
                    if (radarModo == "distancia") {
                        // String.format without an explicit locale uses the device default, so the
                        // decimal separator may be a comma.
                        ValorGrande(valor = String.format("%.1f", radarDistancia), unidad = "km")
                        // A range of 1 to 10 km with 17 inner steps gives 19 stops, 0.5 km apart.
                        // onValueChange also rounds to the nearest half: a drag value of 3.74
                        // doubles to 7.48, rounds to 7 and ends as 3.5.
                        Slider(
                            value = radarDistancia,
                            onValueChange = { radarDistancia = (it * 2).roundToInt() / 2f },
                            valueRange = 1f..10f,
                            steps = 17,
                            colors = coloresControl()
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Extremo("1 km"); Extremo("5 km"); Extremo("10 km")
                        }
                    } else {
                        // The time readout is rounded to whole minutes for display.
                        ValorGrande(valor = radarTiempo.roundToInt().toString(), unidad = "min")
                        // A range of 5 to 30 minutes with 24 inner steps gives 26 stops, one
                        // minute apart. Rounding in onValueChange (for example 12.6 to 13) keeps
                        // the local value on a whole minute.
                        Slider(
                            value = radarTiempo,
                            onValueChange = { radarTiempo = it.roundToInt().toFloat() },
                            valueRange = 5f..30f,
                            steps = 24,
                            colors = coloresControl()
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Extremo("5 min"); Extremo("15 min"); Extremo("30 min")
                        }
                    }
                }
            }

            // ── Qué hacer con lo que queda afuera ──
            Column {
                Etiqueta("Servicios fuera del radio")
                // Tapping anywhere on the card toggles the flag, and the Switch flips the same
                // local state through onCheckedChange.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.panel)
                        .background(GeoDesignSystem.Colors.superficieTarjeta)
                        .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
                        .clickable { radarMostrarTodos = !radarMostrarTodos }
                        .padding(GeoDesignSystem.Spacing.estandar),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Mostrar todos los servicios",
                            style = GeoDesignSystem.Typography.subtitulo,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // The subtitle describes the current state of the switch, so it swaps text
                        // as soon as the flag changes.
                        Text(
                            text = if (radarMostrarTodos) "Los ves todos, pero los lejanos no suenan"
                                   else "Solo ves los que están dentro del radio",
                            color = GeoDesignSystem.Colors.textoSecundario,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.medio))
                    Switch(
                        checked = radarMostrarTodos,
                        onCheckedChange = { radarMostrarTodos = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = GeoDesignSystem.Colors.textoSobreColor,
                            checkedTrackColor = GeoDesignSystem.Colors.primario,
                            uncheckedThumbColor = GeoDesignSystem.Colors.superficieTarjeta,
                            uncheckedTrackColor = GeoDesignSystem.Colors.inactivo,
                            uncheckedBorderColor = GeoDesignSystem.Colors.bordeDivisor
                        )
                    )
                }
            }

            // A fixed information text that does not depend on any state of this screen.
            GeoMensaje(
                texto = "Los cambios del radar aplican de inmediato. No hace falta reiniciar la app.",
                tipo = TipoMensaje.INFO
            )

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// VISOR EN VIVO
// ═════════════════════════════════════════════════════════════════════════════

// Tope de la escala del radar, en km.
private const val RADIO_MAX_KM = 10f

/**
 * El radar propiamente dicho: los barrios de Armenia proyectados a km desde
 * tu posición, el círculo del radio elegido y un barrido permanente.
 */
@Composable
private fun VisorRadar(
    barrios: List<BarrioEnRadar>,
    radioKm: Float,
    modoDistancia: Boolean,
    tieneUbicacion: Boolean,
    dentroDelRadio: Int
) {
    // El círculo se anima al mover el slider en vez de saltar.
    val radioAnimado by animateFloatAsState(
        targetValue = radioKm, animationSpec = tween(320), label = "radioRadar"
    )
    // Fase del barrido: 0→1 en bucle.
    val fase by rememberInfiniteTransition(label = "barrido")
        .animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
            label = "fase"
        )

    // Colours are read once per composition and captured by the Canvas drawing lambda below.
    val verde = GeoDesignSystem.Colors.éxitoRelleno
    val linea = GeoDesignSystem.Colors.bordeDivisor
    val punto = GeoDesignSystem.Colors.inactivo

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.navFondo)
            .padding(GeoDesignSystem.Spacing.estandar),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(230.dp),
            contentAlignment = Alignment.Center
        ) {
            // The canvas is a 230 dp square inside a box of the same height. All drawing below is
            // in pixels, measured from the canvas's top-left corner.
            Canvas(modifier = Modifier.size(230.dp)) {
                val centro = Offset(size.width / 2f, size.height / 2f)
                // Leaves 6 px inside the canvas edge so strokes on the outer ring stay within
                // bounds. Example: a 690 px canvas gives radio 339 px and 33.9 px per km, so a 3.5
                // km ring has a radius of about 118.7 px.
                val radio = size.minDimension / 2f - 6f
                // El tope de la escala es RADIO_MAX_KM; el anillo visible es tu radio elegido.
                val pxPorKm = radio / RADIO_MAX_KM

                // Anillos de referencia (4 divisiones).
                for (i in 1..4) {
                    // The four rings mark 2.5, 5, 7.5 and 10 km, since the outer one equals
                    // RADIO_MAX_KM. The sweep drawn after them grows from the centre to the outer
                    // ring every 2600 ms, while its alpha falls from 0.16 to 0 in step with fase.
                    drawCircle(
                        color = linea.copy(alpha = 0.35f),
                        radius = radio * i / 4f,
                        center = centro,
                        style = Stroke(width = 1f)
                    )
                }

                // Barrido: una onda que se expande y se desvanece.
                drawCircle(
                    color = verde.copy(alpha = 0.16f * (1f - fase)),
                    radius = radio * fase,
                    center = centro,
                    style = Stroke(width = 2.5f)
                )

                // El radio de servicio, con relleno tenue y perímetro firme.
                if (modoDistancia) {
                    // Uses the animated radius, so the circle glides toward the slider value over
                    // 320 ms. It is drawn only in distance mode.
                    val rPx = radioAnimado * pxPorKm
                    // The fill fades from alpha 0.22 at the centre to 0.05 at the rim. The
                    // gradient radius is held at a minimum of 1 px, so the brush is never built
                    // with a zero radius.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(verde.copy(alpha = 0.22f), verde.copy(alpha = 0.05f)),
                            center = centro, radius = rPx.coerceAtLeast(1f)
                        ),
                        radius = rPx, center = centro
                    )
                    // The firm outline is drawn after the fill so it sits on top of it.
                    drawCircle(color = verde, radius = rPx, center = centro, style = Stroke(width = 2.5f))
                }

                // Barrios: verdes si entran en tu radio, apagados si no.
                for (b in barrios) {
                    // Points are compared with the animated radius, so they turn green one by one
                    // as the ring passes them. In time mode no point counts as inside.
                    val dentro = modoDistancia && b.distanciaKm <= radioAnimado
                    // dy is subtracted because screen y grows downward, which puts north at the
                    // top. Points inside the radius are also drawn larger: 3.2 px against 2.2 px.
                    drawCircle(
                        color = if (dentro) verde else punto.copy(alpha = 0.55f),
                        radius = if (dentro) 3.2f else 2.2f,
                        center = Offset(centro.x + b.dxKm * pxPorKm, centro.y - b.dyKm * pxPorKm)
                    )
                }

                // Tu posición, en el centro.
                drawCircle(color = Color.White.copy(alpha = 0.2f), radius = 11f, center = centro)
                // The position marker is drawn last so it stays above any point at or near the
                // origin.
                drawCircle(color = verde, radius = 5.5f, center = centro)
            }

            // Without a position the point list is empty, so only the rings, the sweep and, in
            // distance mode, the radius circle are drawn beneath this text.
            if (!tieneUbicacion) {
                Text(
                    text = "Sin señal de GPS todavía",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.medio))

        // Picks one of three captions, checked in order: no position, time mode, or distance mode
        // with the count.
        if (!tieneUbicacion) {
            Text(
                text = "Cuando el GPS enganche vas a ver tu radio sobre los barrios de Armenia.",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
            )
        } else if (!modoDistancia) {
            Text(
                text = "El filtro por tiempo depende del tráfico, así que no se puede dibujar como un círculo.",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = dentroDelRadio.toString(),
                    color = verde,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
                // Only a count of exactly one uses the singular wording.
                Text(
                    text = if (dentroDelRadio == 1) "barrio dentro de tu radio" else "barrios dentro de tu radio",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// PIEZAS
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun Etiqueta(texto: String) {
    // Kotlin's uppercase() does not depend on the device locale, so labels are upper-cased the
    // same way everywhere.
    Text(
        text = texto.uppercase(),
        modifier = Modifier.padding(bottom = GeoDesignSystem.Spacing.chico),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}

/**
 * One measuring-mode pill. When selected it is filled with the primary colour and uses light
 * content; otherwise it is transparent and uses the secondary colour. The caller's modifier is
 * applied first, so its weight takes effect before the minimum height, clip and click.
 */
@Composable
private fun OpcionModo(
    icono: ImageVector,
    texto: String,
    seleccionado: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .heightIn(min = GeoDesignSystem.Spacing.minTouchTarget)
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(
                if (seleccionado) GeoDesignSystem.Colors.primario else Color.Transparent
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icono, null, modifier = Modifier.size(17.dp),
            tint = if (seleccionado) GeoDesignSystem.Colors.textoSobreColor
                   else GeoDesignSystem.Colors.textoSecundario
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = texto,
            color = if (seleccionado) GeoDesignSystem.Colors.textoSobreColor
                    else GeoDesignSystem.Colors.textoSecundario,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** El valor del slider en grande, con su unidad al lado. */
@Composable
private fun ValorGrande(valor: String, unidad: String) {
    // Aligning to the bottom, plus 7 dp of bottom padding on the unit, lifts the smaller unit off
    // the row's bottom edge next to the large number.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text = valor,
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = unidad,
            modifier = Modifier.padding(bottom = 7.dp),
            color = GeoDesignSystem.Colors.textoMuteado,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A small monospace reference label placed under a slider track.
 */
@Composable
private fun Extremo(texto: String) {
    Text(text = texto, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}

/**
 * Composable because SliderDefaults.colors is itself composable. Both sliders share these colours.
 */
@Composable
private fun coloresControl() = SliderDefaults.colors(
    thumbColor = GeoDesignSystem.Colors.primario,
    activeTrackColor = GeoDesignSystem.Colors.primario,
    inactiveTrackColor = GeoDesignSystem.Colors.superficieAlta
)
