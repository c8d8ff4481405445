/*
 * Shows the permission onboarding screen. It reads four permission flags through PermisosManager
 * and lists them in two cards, each row with an Activar action. It calls onTodosOk automatically
 * once all four are granted, or when the user taps one of the bottom buttons. The four flags are
 * Compose state held in PermisosScreen and refreshed by one local function, which runs after first
 * composition, on each ON_RESUME and from both permission launchers' callbacks.
 * ubicacionGrupoContent and bateriaGrupoContent return composable lambdas closed over the current
 * flags and handed to Grupo, while Cabecera turns the granted count into an animated progress bar.
 */
package com.example.geodriver.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.geodriver.R
import com.example.geodriver.core.PermisosManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoMensaje
import com.example.geodriver.ui.theme.TipoMensaje

/**
 * Drives the whole screen from four booleans. Every change to them recomposes the header count,
 * the row states and the bottom bar, and may trigger the auto-advance effect.
 */
@Composable
fun PermisosScreen(activity: MainActivity, onTodosOk: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Resolved during composition because stringResource is composable, so the bottom button label
    // and the info message below reuse this value.
    val nombreApp = stringResource(R.string.app_name)

    var tieneUbicacion by remember { mutableStateOf(false) }
    var tieneNotifPost by remember { mutableStateOf(false) }
    var tieneOverlay by remember { mutableStateOf(false) }
    var tieneBateria by remember { mutableStateOf(false) }

    // Re-reads every flag from PermisosManager instead of trusting launcher results. Grants made
    // in external settings screens and through system dialogs therefore take the same path. It
    // writes all four flags even when only one could have changed.
    fun refrescar() {
        tieneUbicacion = PermisosManager.tieneUbicacion(context)
        tieneNotifPost = PermisosManager.tieneNotifPost(context)
        tieneOverlay = PermisosManager.tieneOverlay(context)
        tieneBateria = PermisosManager.estaExentaBateria(context)
    }

    // Keyed on the lifecycle, so the observer is re-registered if the owner changes. onDispose
    // removes it, so a screen that has left composition no longer writes to its state.
    DisposableEffect(lifecycle) {
        // ON_RESUME is the only signal for the battery, overlay and manufacturer settings. Those
        // screens are opened with plain intents and report nothing back.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refrescar()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The returned map of per-permission grants is ignored. refrescar asks PermisosManager
    // instead, so a partial grant such as coarse-only is judged by PermisosManager.tieneUbicacion
    // rather than by this map.
    val launcherUbicacion = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refrescar() }

    // Single-permission launcher used only by the notifications row. Its Boolean result is ignored
    // in favour of a full refrescar.
    val launcherNotif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refrescar() }

    // Initial read after first composition. It is keyed on Unit, so it runs once each time the
    // screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { refrescar() }

    // Auto-advance requires all four flags, including tieneNotifPost, even though the
    // notifications row is only drawn on API 33 and up. Below that, the flag's value is whatever
    // PermisosManager.tieneNotifPost returns.
    val todosOk = tieneUbicacion && tieneNotifPost && tieneOverlay && tieneBateria
    // Counts the true flags for the header. For example, location and overlay granted gives 2,
    // shown as "2 de 4" with the bar at 0.5.
    val concedidos = listOf(tieneUbicacion, tieneNotifPost, tieneOverlay, tieneBateria).count { it }
    // Only location is treated as critical. This flag changes the secondary button's wording and
    // nothing else.
    val faltanCriticos = !tieneUbicacion

    LaunchedEffect(todosOk) { if (todosOk) onTodosOk() } // auto-avanza al tener todo

    // The bottom bar sits outside the scrolling column, so the exit actions stay on screen however
    // long the list grows.
    Scaffold(
        containerColor = GeoDesignSystem.Colors.fondoPantalla,
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GeoDesignSystem.Colors.fondoPantalla)
                    .navigationBarsPadding()
                    .padding(GeoDesignSystem.Spacing.estandar)
            ) {
                if (todosOk) {
                    // Camino feliz: acción primaria rellena
                    BotonLleno("Entrar a $nombreApp", onClick = onTodosOk)
                } else {
                    // Sin todo: nota para volver a verificar + acción secundaria
                    Text(
                        text = "Activá cada permiso y volvé acá. Se verifican solos.",
                        modifier = Modifier.fillMaxWidth(),
                        color = GeoDesignSystem.Colors.textoMuteado,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                    // Secondary exit that lets the user continue without every permission by
                    // calling the same onTodosOk as the happy path. Its outline-only style, with
                    // no fill, sets it apart from BotonLleno.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = GeoDesignSystem.Size.botonAltoCompacto)
                            .clip(GeoDesignSystem.Shapes.boton)
                            .border(1.5.dp, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.boton)
                            .clickable { onTodosOk() }
                            .padding(horizontal = GeoDesignSystem.Spacing.medio),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label depends only on faltanCriticos. With location missing it says
                        // distances won't be measured; otherwise it says the user enters with
                        // whatever is still missing.
                        Text(
                            text = if (faltanCriticos) "Entrar igual, sin medir distancias"
                                   else "Entrar igual, con lo que falta",
                            color = GeoDesignSystem.Colors.textoSecundario,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .widthIn(max = 520.dp)
                .padding(horizontal = GeoDesignSystem.Spacing.estandar),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            Cabecera(concedidos = concedidos, total = 4)

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            // The manufacturer panel appears only when PermisosManager reports it is needed. No
            // flag tracks it and it does not count toward the 4, so it stays visible as long as
            // necesitaConfiguracionEspecial returns true.
            if (PermisosManager.necesitaConfiguracionEspecial()) {
                // Tapping anywhere in the panel opens the manufacturer settings. Nothing is read
                // back from that screen except what the ON_RESUME refresh re-reads.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.panel)
                        .background(GeoDesignSystem.Colors.ambarClaro)
                        .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.ambar.copy(alpha = 0.45f), GeoDesignSystem.Shapes.panel)
                        .clickable { PermisosManager.abrirAjustesFabricante(context) }
                        .padding(GeoDesignSystem.Spacing.estandar)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.PhonelinkSetup, contentDescription = null,
                            modifier = Modifier.size(19.dp), tint = GeoDesignSystem.Colors.ambar)
                        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                        // weight(1f) gives the title the remaining width, so the chevron stays at
                        // the right edge even with a long manufacturer name.
                        Text(
                            text = "Tu ${PermisosManager.nombreFabricante()} necesita un paso más",
                            modifier = Modifier.weight(1f),
                            color = GeoDesignSystem.Colors.ambar,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Icon(Icons.Default.ChevronRight, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = GeoDesignSystem.Colors.ambar)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Estos teléfonos cierran las apps en segundo plano por su cuenta. Hay que darle permiso de autoarranque, o la app se apaga sola mientras trabajás.",
                        color = GeoDesignSystem.Colors.textoSecundario,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
                Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
            }

            // Critical group, whose marker uses the danger colour. The content lambda is rebuilt
            // on each recomposition, so it always sees the current tieneUbicacion.
            Grupo(
                titulo = "Sin esto el radar no funciona",
                contenido = ubicacionGrupoContent(tieneUbicacion = tieneUbicacion, launcherUbicacion = launcherUbicacion),
                critico = true
            )

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            // Non-critical group holding battery, overlay and, on API 33 and up, notifications.
            // context is passed so these rows can start settings activities directly.
            Grupo(
                titulo = "Para que funcione bien todo el turno",
                contenido = bateriaGrupoContent(tieneBateria = tieneBateria, context = context, tieneOverlay = tieneOverlay,
                    tieneNotifPost = tieneNotifPost, launcherNotif = launcherNotif),
                critico = false
            )

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            GeoMensaje(
                texto = "$nombreApp no lee tus conversaciones ni tus notificaciones. Los servicios llegan del servidor, igual que en cualquier app de pedidos.",
                tipo = TipoMensaje.INFO
            )

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Cabecera con progreso
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Cabecera(concedidos: Int, total: Int) {
    // Animates toward concedidos divided by total over 420 ms. For example, going from 2 to 3
    // granted moves the bar from 0.5 to 0.75 instead of jumping.
    val progreso by animateFloatAsState(
        targetValue = concedidos.toFloat() / total,
        animationSpec = tween(420),
        label = "progresoPermisos"
    )
    val todoListo = concedidos == total

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(66.dp)
                .clip(CircleShape)
                .background(
                    if (todoListo) GeoDesignSystem.Colors.primarioFondo else GeoDesignSystem.Colors.superficieAlta
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (todoListo) Icons.Default.VerifiedUser else Icons.Default.Security,
                contentDescription = null,
                modifier = Modifier.size(31.dp),
                tint = if (todoListo) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.textoSecundario
            )
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
        Text(
            text = if (todoListo) "Todo listo" else "Antes de empezar",
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (todoListo) "${stringResource(R.string.app_name)} ya puede trabajar."
                   else "${stringResource(R.string.app_name)} necesita estos permisos para avisarte de los servicios que llegan.",
            color = GeoDesignSystem.Colors.textoSecundario,
            fontSize = 13.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

        // Progreso simple (barra + cuenta)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Track box: weight(1f) gives it all the width left after the count text. The inner
            // bar fills a fraction of this track, not of the screen.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.TopStart
            ) {
                // fillMaxWidth(progreso) uses the animated fraction, so at 0 granted the inner bar
                // has zero width and only the track shows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progreso)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(GeoDesignSystem.Colors.primario)
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
            // In a monospace font every digit has the same width, so the count text keeps its
            // width as the number changes.
            Text(
                text = "$concedidos de $total",
                color = if (todoListo) GeoDesignSystem.Colors.exito else GeoDesignSystem.Colors.textoSecundario,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Grupo — cabecera tenue + tarjeta única
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Grupo(titulo: String, critico: Boolean, contenido: @Composable ColumnScope.() -> Unit) {
    // Lays out an uppercased caption with a coloured marker above a single bordered card.
    // contenido runs in the card's ColumnScope, so rows stack vertically and can use Column
    // modifiers.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(bottom = GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 3 by 12 dp marker whose colour is the only visual difference between critical and
            // non-critical groups.
            Box(
                Modifier
                    .width(3.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (critico) GeoDesignSystem.Colors.alertaPeligro else GeoDesignSystem.Colors.info
                    )
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            Text(
                titulo.uppercase(),
                color = GeoDesignSystem.Colors.textoSecundario,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp
            )
        }
        // clip comes before background and border, so both follow the panel shape, and ripples
        // from clickable rows inside the card are clipped to it too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.panel)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
        ) { contenido() }
    }
}

@Composable
private fun Divisor() {
    // Hairline between rows that starts 64 dp in from the card's left edge instead of spanning the
    // full width.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 64.dp)
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// FilaPermiso — una sola regla visual; conceder distinto del estado hecho
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun FilaPermiso(
    icono: ImageVector,
    titulo: String,
    descripcion: String,
    concedido: Boolean,
    onClick: () -> Unit,
    aviso: String? = null
) {
    // Renders one permission row: an icon tile, the title and description, then either a check
    // mark or an Activar pill. An optional warning strip appears underneath.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GeoDesignSystem.Spacing.estandar, vertical = GeoDesignSystem.Spacing.medio)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(
                        if (concedido) GeoDesignSystem.Colors.primarioFondo else GeoDesignSystem.Colors.superficieAlta
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(icono, contentDescription = null, modifier = Modifier.size(19.dp),
                    tint = if (concedido) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.textoSecundario)
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
            Column(modifier = Modifier.weight(1f)) {
                // maxLines = 1 keeps the title on one line while the description below may wrap.
                Text(titulo, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(descripcion, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // Once a permission is granted the row offers no action. The pill and its onClick are
            // replaced by a non-clickable check icon, so the permission cannot be requested again
            // from here.
            if (concedido) {
                Icon(Icons.Default.CheckCircle, contentDescription = "Concedido",
                    modifier = Modifier.size(24.dp), tint = GeoDesignSystem.Colors.exito)
            } else {
                // Only the pill is clickable, not the whole row. clip before clickable keeps the
                // ripple inside the pill shape.
                Row(
                    modifier = Modifier.heightIn(min = 40.dp)
                        .clip(GeoDesignSystem.Shapes.pildora)
                        .background(GeoDesignSystem.Colors.primario)
                        .clickable { onClick() }
                        .padding(horizontal = GeoDesignSystem.Spacing.estandar),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Activar", color = GeoDesignSystem.Colors.textoSobreColor,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The warning strip is shown whenever aviso is non-null, whatever concedido is. It calls
        // the same onClick as the pill, so tapping it starts the request even on a granted row.
        if (aviso != null) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(GeoDesignSystem.Shapes.chip)
                    .background(GeoDesignSystem.Colors.ambarClaro)
                    .clickable { onClick() }
                    .padding(GeoDesignSystem.Spacing.chico),
                verticalAlignment = Alignment.Top
            ) {
                Icon(Icons.Default.WarningAmber, contentDescription = null,
                    modifier = Modifier.size(15.dp), tint = GeoDesignSystem.Colors.ambar)
                Spacer(Modifier.width(6.dp))
                Text(aviso, color = GeoDesignSystem.Colors.ambar, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Botón primario relleno — rol de acción primaria de la pantalla
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun BotonLleno(texto: String, onClick: () -> Unit) {
    // Fixed-height filled button whose full-width Row is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.botonAlto)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(GeoDesignSystem.Colors.primario)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(texto, color = GeoDesignSystem.Colors.textoSobreColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Returns a composable lambda instead of being composable itself, so it can be passed as Grupo's
 * contenido. The flag and the launcher are captured each time PermisosScreen recomposes and calls
 * it.
 */
private fun ubicacionGrupoContent(
    tieneUbicacion: Boolean,
    launcherUbicacion: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
): @Composable ColumnScope.() -> Unit = {
    FilaPermiso(
        icono    = Icons.Filled.LocationOn,
        titulo   = "Ubicación precisa",
        descripcion = "Sin esto el radar no puede medir distancias",
        concedido = tieneUbicacion,
        onClick   = { launcherUbicacion.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    )
}

/**
 * The battery and overlay rows open system screens with no result callback, so their flags update
 * only when the screen resumes.
 */
private fun bateriaGrupoContent(
    tieneBateria: Boolean,
    context: Context,
    tieneOverlay: Boolean,
    tieneNotifPost: Boolean,
    launcherNotif: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>
): @Composable ColumnScope.() -> Unit = {
    FilaPermiso(
        icono     = Icons.Filled.BatteryChargingFull,
        titulo    = "Sin restricción de batería",
        descripcion = "Para que Android no la cierre mientras manejás",
        concedido = tieneBateria,
        onClick   = { PermisosManager.pedirExencionBateria(context) }
    )
    Divisor()
    FilaPermiso(
        icono     = Icons.Filled.Layers,
        titulo    = "Mostrar sobre otras apps",
        descripcion = "La burbuja que aparece encima de WhatsApp",
        concedido = tieneOverlay,
        onClick   = { context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that
        // neither this divider nor the row is drawn.
        Divisor()
        // Uses the launcher, so closing the system dialog triggers refrescar directly. The two
        // rows above rely on the ON_RESUME refresh instead.
        FilaPermiso(
            icono     = Icons.Filled.Notifications,
            titulo    = "Mostrar notificaciones",
            descripcion = "Para avisarte cuando entra un servicio",
            concedido = tieneNotifPost,
            onClick   = { launcherNotif.launch(Manifest.permission.POST_NOTIFICATIONS) }
        )
    }
}
