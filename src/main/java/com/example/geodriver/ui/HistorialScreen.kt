/*
 * Shows the driver's earnings history: today's, this week's and this month's totals, a monthly
 * average per ride, a strip of days, a pop-up month calendar, and the rides of one chosen day.
 * Every figure comes from a flow returned by the ride DAO, each remembered so it is built once and
 * then collected as Compose state. HistorialScreen owns the shown month (calMes, calAnio), the
 * selected day and the dialog flag. It passes these to the section items and to CalendarioMes,
 * which writes back through the same state objects, so changing months in the dialog also
 * re-queries the strip. Dates travel as yyyy-MM-dd text throughout, and months as yyyy-MM% LIKE
 * patterns.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.CarreraEntity
import com.example.geodriver.data.GananciaDia
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoDinero
import com.example.geodriver.ui.theme.GeoEncabezadoSeccion
import com.example.geodriver.ui.theme.GeoEstadoVacio
import com.example.geodriver.ui.theme.GeoFilaLista
import com.example.geodriver.ui.theme.GeoTarjeta
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * The list is indexed with dayOfWeek.value - 1, and java.time numbers Monday 1 through Sunday 7.
 * So index 0 is LUN and Wednesday (value 3) maps to "MIÉ".
 */
private val DIAS_SEMANA = listOf("LUN", "MAR", "MIÉ", "JUE", "VIE", "SÁB", "DOM")

@Composable
fun HistorialScreen(viewModel: AuthViewModel, navController: NavController) {
    val context = LocalContext.current
    // Remembered so the database lookup runs once, not on every recomposition.
    val dao = remember { GeoDriverDatabase.getInstance(context).carreraDao() }
    // Computed once and passed to every DAO query on this screen.
    val dueno = remember { TokenManager.duenoDatos(context) }
    // Dates are the yyyy-MM-dd text the rides are saved with; months are LIKE patterns.
    val hoy = remember { LocalDate.now() }
    // YearMonth.toString() gives yyyy-MM, and the trailing % makes it match every yyyy-MM-dd of
    // that month. It is rebuilt on each recomposition, but the flows below are remembered without
    // a key, so they keep the value from the first composition.
    val mesActual = "${YearMonth.from(hoy)}%"
    // Because hoy is remembered, these queries keep the date of the first composition for as long
    // as the screen stays composed. A null initial value means "not loaded yet".
    val ganHoy: State<Long?> = remember { dao.gananciasDia(hoy.toString(), dueno) }.collectAsState(null)
    // La semana va de lunes a hoy.
    val ganSemana: State<Long?> = remember { dao.gananciasSemana(hoy.with(DayOfWeek.MONDAY).toString(), hoy.toString(), dueno) }.collectAsState(null)
    val ganMesActual: State<Long?> = remember { dao.gananciasMes(mesActual, dueno) }.collectAsState(null)
    val carrerasMesActual: State<Int?> = remember { dao.conteoTomadasMes(mesActual, dueno) }.collectAsState(null)
    // This is integer division, and the divisor is forced to at least 1. With 100000 earned over 3
    // rides the result is 33333. With no rides, or before the count loads, it is 0 / 1 = 0 instead
    // of a division by zero.
    val ticketPromedio = (ganMesActual.value ?: 0L) / (carrerasMesActual.value ?: 0).coerceAtLeast(1)

    // The calendar's month (0-based) drives the days strip and the calendar.
    val calMes = remember { mutableIntStateOf(hoy.monthValue - 1) }
    // calMes is 0-based to match the calendar's indexing, so +1 is added wherever a YearMonth is
    // built.
    val calAnio = remember { mutableIntStateOf(hoy.year) }
    // Set to true to show CalendarioMes. Both of the dialog's callbacks set it back to false.
    val mostrarCalendario = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the two int states. Any write to them, for example from
    // the dialog's arrows, yields a new month.
    val mes = YearMonth.of(calAnio.intValue, calMes.intValue + 1)
    // YearMonth compares by value, so the query is recreated only when the month or year actually
    // changes. The list stays empty until the first emission.
    val porDia by remember(mes) { dao.gananciasPorDiaDelMes("$mes%", dueno) }.collectAsState(emptyList<GananciaDia>())
    // Keys are date strings in the same form as mes.atDay(d).toString(), which lets the strip and
    // the calendar look days up directly. On a duplicate date the last row wins.
    val mapaGanancias = porDia.associate { it.fecha to it.total }
    // Builds one Triple per day of the shown month: the day number, its date text and its weekday
    // label. A 30-day month gives 30 entries, from 1 to 30.
    val dias = (1..mes.lengthOfMonth()).map { d -> mes.atDay(d).let { Triple(d, it.toString(), DIAS_SEMANA[it.dayOfWeek.value - 1]) } }
    // Starts on today and is remembered without a key, so it survives month changes. It can
    // therefore point to a day outside the month being shown.
    var diaSeleccionado by remember { mutableStateOf(hoy.toString()) }
    // Re-queried whenever the selected day changes, and empty until the first emission.
    val carrerasDia by remember(diaSeleccionado) { dao.carrerasDeFecha(diaSeleccionado, dueno) }.collectAsState(emptyList<CarreraEntity>())

    Scaffold(
        containerColor = GeoDesignSystem.Colors.fondoPantalla,
        bottomBar = { BottomNavBar(navController, "historial") }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(GeoDesignSystem.Spacing.estandar),
            verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio)
        ) {
            item { Text("Ganancias", style = GeoDesignSystem.Typography.tituloPantalla) }
            item { GananciasPrincipalItem(mapaGanancias, ganHoy, ganSemana, ganMesActual) }
            item { MetricasMesItem(ticketPromedio, carrerasMesActual) }
            item { CalendarioSeccionItem(calMes, calAnio, mostrarCalendario) }
            item { TiraDias(dias, mapaGanancias, diaSeleccionado) { diaSeleccionado = it } }
            item { GeoEncabezadoSeccion("Carreras del $diaSeleccionado") }
            // The empty-state item also shows briefly before the first emission, because the
            // initial list is empty.
            if (carrerasDia.isEmpty()) {
                item { GeoEstadoVacio("Sin carreras", "No hay carreras guardadas este día.", Icons.Default.EventBusy) }
            }
            // Row keys are the ride ids, and a LazyColumn requires each key to be unique. Only
            // rides marked tomado show an amount.
            items(carrerasDia, key = { it.id }) { c ->
                GeoFilaLista(
                    titulo = c.barrio,
                    subtitulo = "${c.hora} · ${c.km}",
                    icono = Icons.Default.DirectionsCar,
                    mostrarFlecha = false,
                    accion = {
                        if (c.tomado) GeoDinero(TaximetroEngine.formatearValor(c.valorCOP.toDouble()), tamano = 16.sp)
                        else Text("No tomada", style = GeoDesignSystem.Typography.micro)
                    }
                )
            }
        }
    }

    // Drawn outside the Scaffold as a dialog. Picking a day both selects it and closes the
    // calendar.
    if (mostrarCalendario.value) {
        CalendarioMes(calMes, calAnio, mapaGanancias, diaSeleccionado,
            onDia = { diaSeleccionado = it; mostrarCalendario.value = false },
            onCerrar = { mostrarCalendario.value = false })
    }
}

/**
 * Every amount is a whole Long and is converted to Double only for TaximetroEngine.formatearValor.
 */
@Composable
internal fun TarjetaGananciaPrincipal(hoy: Long, semana: Long, mes: Long, mapaGanancias: Map<String, Long>) {
    GeoTarjeta {
        Text("HOY", style = GeoDesignSystem.Typography.micro)
        GeoDinero(TaximetroEngine.formatearValor(hoy.toDouble()), tamano = 34.sp)
        Spacer(Modifier.size(GeoDesignSystem.Spacing.chico))
        Row(Modifier.fillMaxWidth()) {
            // Places two equal-weight columns side by side.
            listOf("SEMANA" to semana, "MES" to mes).forEach { (etiqueta, valor) ->
                Column(Modifier.weight(1f)) {
                    Text(etiqueta, style = GeoDesignSystem.Typography.micro)
                    GeoDinero(TaximetroEngine.formatearValor(valor.toDouble()), tamano = 18.sp, color = GeoDesignSystem.Colors.textoPrincipal)
                }
            }
        }
        // Counts the entries in mapaGanancias, which is one per distinct date returned by the
        // month query.
        Text("Días trabajados: ${mapaGanancias.size}", style = GeoDesignSystem.Typography.etiqueta)
    }
}

/**
 * The caller's modifier is applied before clip, background and padding, so any size or weight it
 * sets defines the outer box.
 */
@Composable
internal fun MetricaMes(valor: String, etiqueta: String, icono: ImageVector, color: Color, fondo: Color, modifier: Modifier) {
    Row(
        modifier.clip(GeoDesignSystem.Shapes.tarjeta).background(GeoDesignSystem.Colors.superficieTarjeta).padding(GeoDesignSystem.Spacing.medio),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(GeoDesignSystem.Size.iconoCaja).clip(GeoDesignSystem.Shapes.chip).background(fondo), contentAlignment = Alignment.Center) {
            Icon(icono, contentDescription = null, tint = color, modifier = Modifier.size(GeoDesignSystem.Size.icono))
        }
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Column {
            Text(valor, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(etiqueta, style = GeoDesignSystem.Typography.micro)
        }
    }
}

/**
 * A thin wrapper that passes contenido through to GeoEncabezadoSeccion.
 */
@Composable
internal fun TituloSeccionHist(titulo: String, contenido: @Composable () -> Unit) {
    GeoEncabezadoSeccion(titulo, contenido = contenido)
}

/** The whole month, Monday first; arrows move the month, a day is chosen by tapping it. */
@Composable
private fun CalendarioMes(
    calMes: MutableIntState,
    calAnio: MutableIntState,
    mapaGanancias: Map<String, Long>,
    diaSeleccionado: String,
    onDia: (String) -> Unit,
    onCerrar: () -> Unit
) {
    val mes = YearMonth.of(calAnio.intValue, calMes.intValue + 1)
    // plusMonths rolls the year over as needed, so moving forward from month index 11 gives index
    // 0 of the next year. Both states are written, which recomposes the whole screen.
    fun mover(n: Long) = mes.plusMonths(n).let { calMes.intValue = it.monthValue - 1; calAnio.intValue = it.year }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextButton(onClick = onCerrar) { Text("Cerrar") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { mover(-1) }) { Icon(Icons.Default.ChevronLeft, contentDescription = "Mes anterior") }
                // Shows the month number, then the year.
                Text("${mes.monthValue}/${mes.year}", Modifier.weight(1f), textAlign = TextAlign.Center)
                IconButton(onClick = { mover(1) }) { Icon(Icons.Default.ChevronRight, contentDescription = "Mes siguiente") }
            }
        },
        text = {
            Column {
                // The header row takes the first letter of each label: L M M J V S D. Below it,
                // the grid adds one leading null per weekday before the 1st, so a month starting
                // on Wednesday (value 3) gets two blanks. It then splits the cells into weeks of 7
                // and pads the last week with nulls.
                Row { DIAS_SEMANA.forEach { Text(it.take(1), Modifier.weight(1f), textAlign = TextAlign.Center, style = GeoDesignSystem.Typography.micro) } }
                (List<Int?>(mes.atDay(1).dayOfWeek.value - 1) { null } + (1..mes.lengthOfMonth())).chunked(7).forEach { semana ->
                    Row {
                        (semana + List(7 - semana.size) { null }).forEach { d ->
                            val fecha = d?.let { mes.atDay(it).toString() }
                            Box(
                                Modifier.weight(1f).aspectRatio(1f).clip(GeoDesignSystem.Shapes.chip)
                                    .background(
                                        when {
                                            // Null cells are transparent and not clickable, so the
                                            // !! in the click handler runs only for real dates.
                                            fecha == null -> Color.Transparent
                                            // Selection is checked before earnings, so a selected
                                            // day with earnings shows the primary color.
                                            fecha == diaSeleccionado -> GeoDesignSystem.Colors.primario
                                            (mapaGanancias[fecha] ?: 0L) > 0L -> GeoDesignSystem.Colors.exitoClaro
                                            else -> Color.Transparent
                                        }
                                    )
                                    .clickable(enabled = fecha != null) { onDia(fecha!!) },
                                contentAlignment = Alignment.Center
                            ) {
                                // Blank cells draw nothing. The selected day uses the on-color
                                // text so it stays readable over the primary background.
                                if (d != null) Text(
                                    "$d",
                                    color = if (fecha == diaSeleccionado) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoPrincipal
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
