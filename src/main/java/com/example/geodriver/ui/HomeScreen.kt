@file:JvmName("HomeScreenKt")

package com.example.geodriver.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.ActualizacionManager
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.EstadoDescarga
import com.example.geodriver.core.EstadoPermisos
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SonidoEstado
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.location.UbicacionReporter
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.esPantallaAnchaGeo
import com.example.geodriver.ui.theme.margenLateralGeo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

/**
 * Style URI passed to Style.Builder().fromUri in MiniMapaHome; the camera and marker are set only
 * inside that style's load callback, so nothing is drawn on the mini map before this style is
 * ready.
 */
private const val ESTILO_MINI_MAPA = "https://tiles.openfreemap.org/styles/positron"

/**
 * Process-wide snapshot list of ItemHistorial: because it is a SnapshotStateList, every composable
 * that reads it recomposes when items are added, removed or replaced, and its contents live as
 * long as the process, not just this screen.
 */
val historialEnMemoria: SnapshotStateList<ItemHistorial> = mutableStateListOf()

/**
 * Entry composable for the home route. It seeds local state from shared singletons and keeps that
 * state current through a lifecycle observer (permissions and connection on resume), a receiver
 * for two in-app actions and a one-second timer. It then lays out the two dialogs and the
 * Scaffold. Within this screen, connection and availability change only through the two toggle
 * lambdas built here, which are passed to every banner, bar and card that shows a switch.
 */
@Composable
fun HomeScreen(authViewModel: AuthViewModel, navController: NavController) {
    val context = LocalContext.current
    val c = GeoDesignSystem.Colors
    val margenLateralGeo = margenLateralGeo()
    // Map height for the offline layout: 340dp when esPantallaAnchaGeo() reports a wide screen,
    // otherwise 260dp; ContenidoSeccionTurno is its only user.
    val altoMapaGrande = if (esPantallaAnchaGeo()) 340.dp else 260.dp

    val nombre by authViewModel.nombreDriver.collectAsState()
    // Seeded once from MessageProcessor.disponible when first composed. After that it changes only
    // through the receiver below and the two toggles, each of which re-reads the global flag
    // instead of flipping the local copy. The state object itself is passed to
    // HomeScreenAnimatedContent, so the status bar reads it there.
    val disponibleState    = remember { mutableStateOf(MessageProcessor.disponible) }
    var disponible         by disponibleState

    // Precarga los sonidos y revisa si hay versión nueva.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters the composition rather than
        // on every recomposition: sounds are preloaded and the update check is made once per
        // visit.
        SonidoEstado.precargar(context)
        ActualizacionManager.revisar(context)
    }
    // Read during composition and used three ways: as the key of the timer effect below, as the
    // condition of both AnimatedVisibility blocks, and as the branch inside alternarConexion,
    // which captures the value from the latest composition.
    val estaConectado      = ConexionManager.estaConectado
    // Suscribe la pantalla a los cambios de permisos.
    EstadoPermisos.estado.collectAsState()

    // Revisa los permisos al volver a la app (por si el conductor los activó en Ajustes)
    // y re-consulta el estado real de la conexión.
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on the lifecycle owner, so the observer is removed and added again if the owner
    // changes. onDispose removes it when the screen leaves, so no resume callback reaches a
    // disposed screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                // Runs on every ON_RESUME, including the first one after registration, because a
                // newly added observer is brought up to the current lifecycle state. Permissions
                // are checked synchronously, and the connection restore runs in the screen's
                // coroutine scope, which is cancelled along with the composition.
                EstadoPermisos.revisarAhora(context)
                scope.launch { ConexionManager.restaurar(context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Ganancia de la sesión actual + cronómetro en vivo (basados en conectadoDesdeMillis)
    var totalDiaCOP     by remember { mutableDoubleStateOf(TaximetroEngine.totalDiaCOP) }
    // Held as a MutableIntState object so it can be handed to HomeScreenAnimatedContent, which
    // reads intValue itself; segundosConectado below is only a delegate over the same object.
    val segundosConectadoState = remember { mutableIntStateOf(0) }
    var segundosConectado by segundosConectadoState
    // Restarts whenever estaConectado changes: the running loop is cancelled and a new effect
    // begins, so at most one ticker writes the counter at a time.
    LaunchedEffect(estaConectado) {
        // When offline, the counter is cleared to 0 and the effect ends without looping.
        if (!estaConectado) { segundosConectado = 0; return@LaunchedEffect }
        while (true) {
            // Elapsed time is recomputed from the connection start on every tick instead of adding
            // one, so a delay that runs long does not make the clock drift. If
            // conectadoDesdeMillis is null, the start is taken as now and the result is 0.
            // Example: start 1 000 000 ms, now 1 125 400 ms → 125 400 / 1000 = 125 s, which the
            // banner shows as 02:05.
            val inicio = ConexionManager.conectadoDesdeMillis ?: System.currentTimeMillis()
            segundosConectado = ((System.currentTimeMillis() - inicio) / 1000).toInt()
            // One-second cadence; the loop ends only when the effect is cancelled, either because
            // estaConectado changed or because the screen left the composition.
            delay(1000)
        }
    }

    // Sincroniza disponibilidad y total del día con los avisos de estado y contador
    DisposableEffect(Unit) {
        // The receiver ignores the intent's extras and which of the two actions arrived: for
        // either one it re-reads both globals. A sender therefore only has to update
        // MessageProcessor or TaximetroEngine before broadcasting. Writing these Compose states
        // recomposes every reader.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                disponible = MessageProcessor.disponible
                totalDiaCOP = TaximetroEngine.totalDiaCOP
            }
        }

        // 🔑 construir IntentFilter
        val filter = IntentFilter().apply {
            // alternarDisponible broadcasts this same action, so its own tap also comes back
            // through this receiver, which re-reads the flag it has just written.
            addAction("com.example.geodriver.ESTADO_CAMBIO")
            // Counter updates refresh totalDiaCOP, which the header formats with
            // TaximetroEngine.formatearValor and animates whenever the formatted text changes.
            addAction("com.example.geodriver.CONTADOR_UPDATE")
        }

        // ✅ registrar el receiver en función de la versión del SDK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+) usa flag explícito
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Android 12 y anteriores
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }

        // ✅ desregistrar al salir de la composable
        onDispose {
            // Pairs with the registration above; because the effect key is Unit, this runs once,
            // when the screen leaves the composition.
            context.unregisterReceiver(receiver)
        }
    }


    
    // Connection toggle shared by the offline banner, the start-shift card and the status bar's
    // left group. It branches on the estaConectado value captured at composition. When connected,
    // it calls desconectar, refreshes disponible from MessageProcessor and plays the disconnect
    // sound. Otherwise it calls conectar and refreshes disponible. The trailing Unit keeps the
    // lambda's type () -> Unit whatever the branches return.
    val alternarConexion = {
        if (estaConectado) {
                    ConexionManager.desconectar(context)
                    disponible = MessageProcessor.disponible
                    SonidoEstado.desconectado(context)
               
        } else {

            ConexionManager.conectar(context)
            disponible = MessageProcessor.disponible
        }
        Unit
    }
    LaunchedEffect(true) {
        if (!true && estaConectado) {
            ConexionManager.desconectar(context)
            disponible = false
            SonidoEstado.desconectado(context)
        }
    }

     // Availability toggle: flips the global MessageProcessor flag, mirrors it locally, then
     // broadcasts ESTADO_CAMBIO so other listeners in the app, this screen's receiver included,
     // re-read it. Because the local write comes first, the switch moves without waiting for the
     // broadcast.
     val alternarDisponible = {
  MessageProcessor.disponible = !MessageProcessor.disponible
  disponible = MessageProcessor.disponible
  // Avisa del cambio de estado dentro de la app
  context.sendBroadcast(
    Intent("com.example.geodriver.ESTADO_CAMBIO").apply {
      // setPackage limits delivery to receivers in this app's own package, which matches the
      // not-exported registration used on newer SDKs above.
      setPackage(context.packageName)
    }
  )
}

    // Hay tarjetas de servicio en la cola flotante.
    val servicios by FloatingServiceQueue.tarjetasFlow.collectAsState()
    // Used only for the header's conectado argument, passed as estaConectado && hayServicios, so
    // that argument is false while connected with an empty queue.
    val hayServicios = servicios.isNotEmpty()

    // Métricas del día, filtradas por el dueño de los datos.
    val database = remember { GeoDriverDatabase.getInstance(context) }
    // Read once and remembered for as long as the screen stays composed; both count queries below
    // filter by this owner together with the day key.
    val duenoDatos = remember { TokenManager.duenoDatos(context) }
    // Day key in yyyy-MM-dd form, formatted once on first composition and kept across
    // recompositions; both DAO queries are built from it.
    val hoy = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    // Each DAO query returns a flow collected as Compose state with an initial 0, so a count reads
    // 0 until the database's first emission. The state objects are passed down without being read
    // here, and HomeScreenAnimatedContent also maps a null value to 0.
    val recibidasHoy = database.carreraDao()
        .conteoDia(hoy, duenoDatos)
        .collectAsState(initial = 0)
    val tomadasHoy = database.carreraDao()
        .conteoTomadasDia(hoy, duenoDatos)
        .collectAsState(initial = 0)

    // Cuando llega la instrucción de bloqueo, al aceptar se cierra la sesión.
    val motivoBloqueo = UbicacionReporter.motivoBloqueo
    // Shown while UbicacionReporter.motivoBloqueo is non-null. onDismissRequest does nothing, so
    // back presses and outside taps leave the dialog open. The only way out is the button, which
    // clears the reason before calling cerrarSesion.
    if (motivoBloqueo != null) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    UbicacionReporter.motivoBloqueo = null
                    authViewModel.cerrarSesion()
                }) { Text("Cerrar sesión") }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Cuenta bloqueada", style = GeoDesignSystem.Typography.tituloDestacado) },
            text = { Text(motivoBloqueo, style = GeoDesignSystem.Typography.cuerpo) },
            containerColor = c.superficieTarjeta,
        )
    }

    // Actualización disponible → aviso con instalación 1-toque.
    val nuevaVersion = ActualizacionManager.disponible.value
    val descartada   = ActualizacionManager.descartada.value
    val progreso     = ActualizacionManager.progreso.value
    val errorDescarga = ActualizacionManager.error.value
    // descargando disables both buttons and outside dismissal, shows the progress bar and
    // percentage, and hides the error and permission notes below.
    val descargando = ActualizacionManager.estado.value == EstadoDescarga.DESCARGANDO
    val puedeInstalar = ActualizacionManager.puedeInstalar(context)
    // Se muestra SOLO si hay versión nueva y (el usuario no la descartó ó es obligatoria).
    if (nuevaVersion != null && (nuevaVersion.obligatoria || !descartada)) {
        // Visible when a version exists and it is either mandatory or not dismissed. Example:
        // obligatoria = true with descartada = true still shows the dialog. The confirm button
        // re-checks puedeInstalar at tap time instead of using the value read above, so a
        // permission granted while the dialog was open takes the download branch on the next tap.
        AlertDialog(
            // No se puede cerrar tocando fuera mientras descarga.
            onDismissRequest = { if (!descargando) ActualizacionManager.descartar(context) },
            confirmButton = {
                TextButton(
                    enabled = !descargando,
                    onClick = {
                        if (!ActualizacionManager.puedeInstalar(context)) {
                            // Android exige autorizar la instalación desde orígenes
                            // desconocidos.
                            ActualizacionManager.pedirPermisoInstalar(context)
                        } else {
                            // Ya autorizado: descarga e instala directo, 1 solo toque.
                            scope.launch { ActualizacionManager.descargarEInstalar(context) }
                        }
                    },
                ) { Text(if (descargando) "Descargando…" else "Actualizar") }
            },
            // Si es obligatoria no hay opción de descartar.
            dismissButton = {
                if (!nuevaVersion.obligatoria) {
                    // Built only for optional updates. A mandatory one has no dismiss button, and
                    // even though an outside tap calls descartar, the dialog stays because the
                    // visibility test ignores descartada when obligatoria is true.
                    TextButton(
                        enabled = !descargando,
                        onClick = { ActualizacionManager.descartar(context) },
                    ) { Text("Más tarde") }
                }
            },
            icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
            title = {
                Text(
                    if (nuevaVersion.obligatoria) "Actualización necesaria" else "Hay una versión nueva",
                    style = GeoDesignSystem.Typography.tituloDestacado,
                )
            },
            text = {
                Column {
                    // versionName is shown as given; release notes follow only when they contain
                    // non-whitespace text.
                    Text("Versión ${nuevaVersion.versionName}", style = GeoDesignSystem.Typography.cuerpo)
                    if (nuevaVersion.notas.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(nuevaVersion.notas, style = GeoDesignSystem.Typography.etiqueta)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Instala encima de la que tienes. No la desinstales: " +
                            "se conservan tu sesión y tu historial.",
                        style = GeoDesignSystem.Typography.etiqueta,
                    )
                    if (descargando) {
                        Spacer(Modifier.height(14.dp))
                        // progreso is a 0–100 percentage, and dividing by 100f gives the 0–1
                        // fraction the indicator expects, e.g. 42 → 0.42 fills 42% of the bar.
                        LinearProgressIndicator(
                            progress = { progreso / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = c.primario,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Descargando $progreso%", style = GeoDesignSystem.Typography.etiqueta)
                    }
                    // The error line appears only while no download is running, so starting a new
                    // download hides the previous message.
                    if (errorDescarga != null && !descargando) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "No se pudo descargar: $errorDescarga",
                            color = c.alertaPeligro,
                            style = GeoDesignSystem.Typography.etiqueta,
                        )
                    }
                    // Shown while install permission is missing, matching the confirm button's
                    // branch that asks for the permission instead of downloading.
                    if (!puedeInstalar && !descargando) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Android va a pedirte permiso para que Tramo pueda instalar " +
                                "la actualización. Se autoriza una sola vez.",
                            style = GeoDesignSystem.Typography.etiqueta,
                        )
                    }
                }
            },
            containerColor = c.superficieTarjeta,
        )
    }

    // Only the Scaffold's bottom padding is applied, which keeps content clear of the navigation
    // bar. The column scrolls vertically, and the side margin is applied inside the scroll so the
    // scroll area spans the full width.
    Scaffold(
        bottomBar      = { BottomNavBar(navController = navController, rutaActual = "home") },
        containerColor = c.fondoPantalla,
    ) { padding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
                .verticalScroll(rememberScrollState())
                .padding(horizontal = margenLateralGeo),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start,
        ) {

            // ── Cabecera ──────────────────────────────────────────────────
            CabeceraConductor(
                nombre          = nombre.ifEmpty { "Conductor" },
                totalDiaFormato = TaximetroEngine.formatearValor(totalDiaCOP),
                conectado       = estaConectado && hayServicios,
            )
            // The two AnimatedVisibility blocks use opposite conditions, so only one is settled at
            // a time. During a switch, the outgoing block fades in 180 ms and shrinks in 220 ms
            // while the incoming one fades and expands over 320 ms. Their content runs in
            // AnimatedVisibilityScope, which is why ContenidoSeccionTurno and
            // HomeScreenAnimatedContent are declared as extensions on it.
            AnimatedVisibility(
                visible = !estaConectado,
                enter = fadeIn(animationSpec = tween(durationMillis = 320)) + expandVertically(
                    animationSpec = tween(durationMillis = 320),
                ),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)) + shrinkVertically(
                    animationSpec = tween(durationMillis = 220),
                ),
            ) {
                Column {
                    // Its only action is alternarConexion, the same lambda the start-shift card
                    // below receives.
                    BannerDesconectado(onToggleOnOff = alternarConexion)
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
                    ContenidoSeccionTurno(altoMapaGrande, alternarConexion, navController)
                }
            }

            AnimatedVisibility(
                visible = estaConectado,
                enter = fadeIn(animationSpec = tween(durationMillis = 320)) + expandVertically(
                    animationSpec = tween(durationMillis = 320),
                ),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)) + shrinkVertically(
                    animationSpec = tween(durationMillis = 220),
                ),
            ) {
                Column {
                BannerConectado(
                    segundos      = segundosConectado,
                    conectado     = estaConectado,
                    disponible    = disponible,
                    onToggleOnOff = alternarConexion,
                    onToggleButton= alternarDisponible,
                )
                Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
                // Receives the state holders rather than their values; the child reads
                // availability, seconds and both counts when it composes.
                HomeScreenAnimatedContent(
                    alternarConexion, alternarDisponible, navController, context,
                    disponibleState, segundosConectadoState, recibidasHoy, tomadasHoy
                )
                }
            }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        }
    }
    // Se ejecuta al salir de la pantalla.
    DisposableEffect(Unit) {
        // Plays the disconnect sound whenever this screen leaves the composition, whatever the
        // connection state; it does not call desconectar.
        onDispose { SonidoEstado.desconectado(context) }
    }

}

/**
 * Header row: a circular avatar with the name's first character, a greeting with the first word of
 * the name, and the day's formatted total on the right, which animates when it changes.
 */
@Composable
private fun CabeceraConductor(
    nombre: String,
    totalDiaFormato: String,
    conectado: Boolean,
) {
    val c = GeoDesignSystem.Colors
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier              = Modifier
            .fillMaxWidth()
            .padding(top = GeoDesignSystem.Spacing.medio,
                     bottom = 0.dp, start = 0.dp, end = 0.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(GeoDesignSystem.Iconos.avatar)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(c.primario, c.primarioBrillante))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Uses the first character, uppercased, and falls back to C for an empty name.
                // HomeScreen already turns an empty name into Conductor, which gives the same
                // letter.
                Text(
                    text  = nombre.firstOrNull()?.uppercase() ?: "C",
                    color = GeoDesignSystem.Colors.textoSobreAcento,
                    style = GeoDesignSystem.Typography.titulo.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.promedio,
                        color = GeoDesignSystem.Colors.textoSobreAcento,
                    )
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.xs))
            Column {
                Text(
                    text  = "Bienvenido,",
                    color = c.textoTerciario,
                    style = GeoDesignSystem.Typography.etiqueta
                )
                // Shows only the text before the first space, e.g. "Nombre Apellido" → "Nombre".
                Text(
                    text  = nombre.split(" ").firstOrNull() ?: "Conductor",
                    color = c.textoPrimario,
                    style = GeoDesignSystem.Typography.titulo
                )
            }
        }

        // Acumulado del día
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text  = "HOY",
                color = c.textoTerciario,
                style = GeoDesignSystem.Typography.etiqueta,
            )
            // Keyed on the formatted string, so the animation plays only when the displayed text
            // changes, not on every recomposition. The new value fades in, scales up from 96% and
            // slides in from a third of its height below. The old value fades out in 200 ms while
            // moving up a quarter of its height. SizeTransform(clip = false) lets the width change
            // without cutting off the sliding text.
            AnimatedContent(
                targetState = totalDiaFormato,
                transitionSpec = {
                    (fadeIn(animationSpec = tween(durationMillis = 420)) +
                        scaleIn(
                            initialScale = 0.96f,
                            animationSpec = tween(durationMillis = 420),
                        ) +
                        slideInVertically(
                            initialOffsetY = { it / 3 },
                            animationSpec = tween(durationMillis = 420),
                        )).togetherWith(
                        fadeOut(animationSpec = tween(durationMillis = 200)) +
                            slideOutVertically(
                                targetOffsetY = { -it / 4 },
                                animationSpec = tween(durationMillis = 260),
                            ),
                    ).using(SizeTransform(clip = false))
                },
                label = "total_dia_animado",
            ) { targetTotal ->
                Text(
                    text  = targetTotal,
                    color = c.textoPrimario,
                    style = GeoDesignSystem.Typography.titulo.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.promedio,
                    ),
                )
            }
        }
    }
    Spacer(Modifier.height(GeoDesignSystem.Spacing.corto))
}

/**
 * Status card for the connected layout. Accent colour and label follow two flags: conectado gives
 * primary and CONECTADO. Not connected with seconds still above zero gives warning and
 * REINTENTANDO, plus an indeterminate bar. Anything else gives danger and DESCONECTADO. The dot
 * pulses, and the right side cross-fades between Disponible and En pausa.
 */
@Composable
private fun BannerConectado(
    segundos: Int,
    conectado: Boolean,
    disponible: Boolean,
    onToggleOnOff: () -> Unit,
    onToggleButton: () -> Unit,
) {
    val c = GeoDesignSystem.Colors
    // Example: conectado = false with segundos = 12 → true; conectado = false with segundos = 0 →
    // false, which selects DESCONECTADO.
    val esReintentando = !conectado && segundos > 0
    val pulse = rememberInfiniteTransition(label = "dotPulseHome")
    // With RepeatMode.Reverse each half-cycle lasts 850 ms, so the dot's alpha goes 0.45 → 1 →
    // 0.45 every 1.7 s.
    val glow by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dotGlowHome",
    )
    val colorAcento = when {
        conectado   -> c.primario
        esReintentando -> c.advertencia
        else        -> c.alertaPeligro
    }
    val textoEstado = when {
        conectado      -> "CONECTADO"
        esReintentando -> "REINTENTANDO"
        else           -> "DESCONECTADO"
    }

    // Border and background share the 24dp rounded shape. The background is a vertical gradient
    // from the card surface to the accent at 8% alpha, so the accent tints the lower part of the
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colorAcento.copy(alpha = 0.28f), RoundedCornerShape(24.dp))
            .background(
                brush = Brush.verticalGradient(
                    listOf(c.superficieTarjeta, colorAcento.copy(alpha = 0.08f))
                ),
                shape = RoundedCornerShape(24.dp),
            )
            .padding(
                horizontal = GeoDesignSystem.Spacing.medio,
                vertical = GeoDesignSystem.Spacing.corto,
            ),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.tiny),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(colorAcento.copy(alpha = glow)),
                )
                Spacer(Modifier.width(GeoDesignSystem.Spacing.tiny))
                Text(
                    text = textoEstado,
                    color = c.textoPrimario,
                    style = GeoDesignSystem.Typography.titulo.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.chico,
                    ),
                )
            }

            // Keyed on the Boolean, so the 220 ms fade-in and 160 ms fade-out run only when
            // availability flips.
            AnimatedContent(
                targetState = disponible,
                transitionSpec = {
                    fadeIn(animationSpec = tween(durationMillis = 220)) togetherWith
                        fadeOut(animationSpec = tween(durationMillis = 160))
                },
                label = "estado_disp_home",
            ) { disp ->
                Text(
                    text = if (disp) "Disponible" else "En pausa",
                    color = if (disp) c.disponibleColor else c.pausaColor,
                    style = GeoDesignSystem.Typography.etiqueta,
                )
            }
        }

        // While retrying, an indeterminate bar and a restore message replace the connected-time
        // readout.
        if (esReintentando) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = c.advertencia,
                trackColor = c.advertencia.copy(alpha = 0.22f),
            )
            Text(
                text = "Restableciendo conexión con el servidor…",
                color = c.advertencia,
                style = GeoDesignSystem.Typography.etiqueta,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Tiempo conectado:",
                    color = c.textoTerciario,
                    style = GeoDesignSystem.Typography.etiqueta.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.tiny,
                    ),
                )
                Spacer(Modifier.width(6.dp))
                // formatearTiempoConectadoReloj gives mm:ss below an hour and h:mm:ss from the
                // first hour on; the digits take the accent colour.
                Text(
                    text = formatearTiempoConectadoReloj(segundos),
                    color = colorAcento,
                    style = GeoDesignSystem.Typography.cifraGrande.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.promedio,
                    ),
                )
            }
        }

         }
}

/**
 * Offline status card: a static faded dot, the DESCONECTADO label, a hint line and a full-width
 * Conectar button. The button only forwards to onToggleOnOff; all connection logic lives in the
 * lambda HomeScreen passes in.
 */
@Composable
private fun BannerDesconectado(onToggleOnOff: () -> Unit) {
    val c = GeoDesignSystem.Colors
    // Card completa con fondo sutil y borde — visible como "estado inactivo" sin gritar
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.fondoSecundario, RoundedCornerShape(16.dp))
            .border(1.dp, c.borde, RoundedCornerShape(16.dp))
            .padding(
                horizontal = GeoDesignSystem.Spacing.medio,
                vertical   = GeoDesignSystem.Spacing.corto,
            )
    ) {
        Row(
            verticalAlignment     = Alignment.CenterVertically,
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Lado izquierdo: dot + texto estado
            Row(verticalAlignment = Alignment.CenterVertically) {

                // Punto estático difuminado — mismo tamaño que el dot live
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(c.alertaPeligro.copy(alpha = 0.55f))
                )
                Spacer(Modifier.width(GeoDesignSystem.Spacing.tiny))
                Text(
                    text  = "DESCONECTADO",
                    color = GeoDesignSystem.Colors.textoSobreAcento.copy(alpha = 0.55f),
                    style = GeoDesignSystem.Typography.titulo.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.chico,
                    ),
                )
            }

            // Lado derecho: etiqueta "Sin sesión activa"
            Text(
                text  = "Sin sesión activa",
                color = GeoDesignSystem.Colors.textoSobreAcento.copy(alpha = 0.30f),
                style = GeoDesignSystem.Typography.etiqueta,
            )
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.micro))
        Text(
            text  = "Presiona el botón para comenzar a recibir servicios.",
            color = GeoDesignSystem.Colors.textoSobreAcento.copy(alpha = 0.40f),
            style = GeoDesignSystem.Typography.etiqueta.copy(fontSize = GeoDesignSystem.Typography.tamano.tiny),
        )
        Spacer(Modifier.height(GeoDesignSystem.Spacing.corto))

        // Botón "Conectar" con estilo activo (fondo primario al 15%, borde primario al 35/20%)
        Button(
            onClick   = onToggleOnOff,
            modifier  = Modifier.fillMaxWidth(),
            shape     = RoundedCornerShape(12.dp),
            colors    = ButtonDefaults.buttonColors(
                containerColor = GeoDesignSystem.Colors.primario.copy(alpha = 0.15f),
                contentColor   = GeoDesignSystem.Colors.primario,
            ),
            border    = BorderStroke(
                width = 1.dp,
                brush = Brush.horizontalGradient(
                    listOf(
                        GeoDesignSystem.Colors.primario.copy(alpha = 0.35f),
                        GeoDesignSystem.Colors.primario.copy(alpha = 0.20f)
                    )
                )
            ),
            contentPadding = PaddingValues(vertical = GeoDesignSystem.Spacing.corto),
        ) {
            Text(
                "Conectar",
                style = GeoDesignSystem.Typography.titulo.copy(
                    fontSize = GeoDesignSystem.Typography.tamano.chico
                )
            )
        }
    }
}

/**
 * Immutable pair of availability and connection flags. As a data class it gets value equality,
 * copy and componentN, so two instances with the same flags compare equal.
 */
data class EstadoRequest(val disponible: Boolean, val conectado: Boolean)


/**
 * Clock format for the connected banner. Below 3600 s only minutes and seconds are shown, e.g. 754
 * → "12:34". From one hour on, hours are added: 3725 → 3725 / 3600 = 1, 125 / 60 = 2, 3725 % 60 =
 * 5 → "1:02:05".
 */
private fun formatearTiempoConectadoReloj(segundos: Int): String = if (segundos < 3600) {
    "%02d:%02d".format(segundos / 60, segundos % 60)
} else {
    "%d:%02d:%02d".format(segundos / 3600, (segundos % 3600) / 60, segundos % 60)
}

/**
 * Barra de estado superior compacta.
 *
 *  · Izquierda group: indicador de conexión + tiempo conectado + toggle conexión.
 *  · Centro: 2 chips (bandejas) más toggle libre/ocupado.
 *  · Derecha: botón mapa.
 */
@Composable
private fun BarraEstado(
    enLinea: Boolean,
    segundosConectado: Int,
    recibidasHoy: Int,
    tomadasHoy: Int,
    onToggleConexion: () -> Unit,
    onToggleDisponible: () -> Unit,
    onAbrirMapa: () -> Unit
) {
    // enLinea drives every part of the bar. When true: primary accent, En línea, a pulsing dot and
    // the switch on Libre. When false: amber accent, Ocupado, a still dot and the switch on
    // Ocupado. HomeScreenAnimatedContent passes the availability flag here, not the connection
    // flag.
    val accentColor = if (enLinea) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.ambar

    // The shadow comes before clip and uses clip = false, so it is drawn outside the panel shape.
    // The two backgrounds stack a solid surface under a left-to-right accent tint that fades to
    // transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = GeoDesignSystem.Shapes.panel,
                clip = false
            )
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .background(
                Brush.horizontalGradient(
                    listOf(accentColor.copy(alpha = 0.1f), Color.Transparent)
                )
            )
            .border(
                GeoDesignSystem.Size.bordeFino,
                accentColor.copy(alpha = 0.3f),
                GeoDesignSystem.Shapes.panel
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ─── Grupo izquierdo: indicador + toggle conexión ──────────
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(GeoDesignSystem.Shapes.chip)
                .clickable { onToggleConexion() }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Arguments are activo, pulsar, color and compacto: the dot is always active and
            // pulses only while enLinea is true. The whole left group around it is a single
            // clickable that calls onToggleConexion, clipped to the chip shape so the ripple
            // follows it.
            CirculoEstadoPulsante(true, enLinea, accentColor, true)
            Spacer(modifier = Modifier.width(6.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = if (enLinea) "En línea" else "Ocupado",
                    color = accentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // formatearTiempoConectado drops seconds once an hour has passed, which keeps this
                // monospace line short.
                Text(
                    text = formatearTiempoConectado(segundosConectado),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = GeoDesignSystem.Colors.textoMuteado,
                    maxLines = 1
                )
            }
        }

        Spacer(Modifier.width(4.dp))

        // ─── Grupo central: bandejas + toggle libre/ocupado ────────
        FichaContador(Icons.Default.Inbox, recibidasHoy, "Recibidas hoy")
        Spacer(Modifier.width(4.dp))
        FichaContador(Icons.Default.CheckCircle, tomadasHoy, "Tomadas hoy")
        Spacer(Modifier.width(7.dp))
        // Compact switch with a 104dp track; a tap anywhere on it calls onToggleDisponible, which
        // is alternarDisponible from HomeScreen.
        InterruptorLibreOcupado(enLinea, onToggleDisponible, true)

        Spacer(Modifier.width(6.dp))

        // ─── Grupo derecho: botón mapa ─────────────────────────────
        BotonCircularMarca(
            Icons.Default.Public,
            "Abrir mapa",
            onAbrirMapa,
            38.dp
        )
    }
}

/**
 * Connected layout below the banner: the status bar, the held-service card and the service list.
 * It reads the state holders it was given, so it recomposes when availability, seconds or counts
 * change; null counts are shown as 0. The map button navigates to the mapa route.
 */
@Composable
internal fun AnimatedVisibilityScope.HomeScreenAnimatedContent(
    alternarConexion: () -> Unit,
    alternarDisponible: () -> Unit,
    navController: NavController,
    context: Context,
    disponibleState: MutableState<Boolean>,
    segundosConectadoState: MutableIntState,
    recibidasHoyState: State<Int?>,
    tomadasHoyState: State<Int?>
) {
    Column {
        val disponible = disponibleState.value
        val segundosConectado = segundosConectadoState.intValue
        // Counters may not be loaded yet; show zero until they are
        val recibidasHoy = recibidasHoyState.value ?: 0
        val tomadasHoy = tomadasHoyState.value ?: 0
        BarraEstado(
            disponible,
            segundosConectado,
            recibidasHoy,
            tomadasHoy,
            alternarConexion,
            alternarDisponible,
            { navController.navigate("mapa") }
        )
        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
        // Emits nothing when no service is held, so the list then follows the status bar directly.
        TarjetaApartado(navController)
        ListaServiciosTarjetas(context, navController)
    }
}

/**
 * Offline layout below the banner: a static mini map, where a tap anywhere opens the mapa route,
 * followed by the start-shift card wired to the connection toggle.
 */
@Composable
private fun AnimatedVisibilityScope.ContenidoSeccionTurno(
    altoMapaGrande  : Dp,
    alternarConexion: () -> Unit,
    navController   : NavController
) {
    Column {
        TituloSeccion("Tu ubicación")
        MiniMapaHome(
            modifier = Modifier
                .fillMaxWidth()
                .height(altoMapaGrande)
                ,
            onExpandir = { navController.navigate("mapa") }
        )

        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

        TituloSeccion("Tu turno")
        TarjetaIniciarTurno(onIniciar = alternarConexion)
    }
}

/**
 * Lists every card in FloatingServiceQueue, newest arrival first, under a titled header with a
 * count badge. A one-second ticker gives each card a changing tick so its countdown refreshes.
 * Taking and rejecting are delegated to the queue object. Viewing the map stores the service in
 * MapaGlobalState before navigating, so it is set by the time the mapa route opens.
 */
@Composable
fun ListaServiciosTarjetas(context: Context, controller: NavController) {
    val servicios by FloatingServiceQueue.tarjetasFlow.collectAsState()
    // Starts at 0 and is first set after one second. The cards compute time from the system clock,
    // so this value matters only because a changed tick argument makes them recompose.
    val ahoraMs = remember { mutableStateOf(0L) }
    val tiempoActual = ahoraMs.value

    // Refreshes the clock once per second so the cards recompose
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            ahoraMs.value = System.currentTimeMillis()
        }
    }

    // Newest first: an item that arrived at 10 000 ms is listed before one at 5 000 ms. The sort
    // is redone on every recomposition, including each tick.
    val serviciosOrdenados = servicios.sortedByDescending { it.horaLlegadaMs }

    TituloSeccion("Servicios") {
        // The badge is passed as TituloSeccion's trailing action and is built only when the queue
        // has items.
        if (serviciosOrdenados.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .clip(GeoDesignSystem.Shapes.pildora)
                    .background(GeoDesignSystem.Colors.primarioFondo)
                    .padding(horizontal = 9.dp, vertical = 2.dp)
            ) {
                Text(
                    text = serviciosOrdenados.size.toString(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = GeoDesignSystem.Colors.primarioTexto
                )
            }
        }
    }
    // An empty queue shows the placeholder and returns early, so no card column is emitted.
    if (serviciosOrdenados.isEmpty()) {
        EstadoVacio(
            "Sin servicios por ahora",
            "Los servicios del grupo aparecerán acá apenas lleguen.",
            Icons.Default.NotificationsActive
        )
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        serviciosOrdenados.forEach { item ->
            val servicio = item.servicio
            // The key pairs arrival time with order number, so each card keeps its own remembered
            // state (swipe offset, expanded message) when the list is re-sorted or an item ahead
            // of it is removed.
            key(item.horaLlegadaMs, servicio.numeroOrden) {
                TarjetaServicio(
                    pendiente = servicio,
                    horaLlegadaMs = item.horaLlegadaMs,
                    tick = tiempoActual,
                    onTomar = {
                        FloatingServiceQueue.tomarServicioInterno(context, servicio)
                    },
                    onRechazar = {
                        FloatingServiceQueue.rechazarServicioInterno(context, servicio)
                    },
                    onVerMapa = {
                        MapaGlobalState.setServicio(servicio)
                        controller.navigate("mapa")
                    }
                )
            }
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
        }
    }
}
/**
 * Wraps a card in the swipe-to-reject container and decides whether swiping is allowed.
 * duracionSegundos is 300 when the service has a request id above 0 or comes from GEODRIVER,
 * otherwise 45. This is the same split TarjetaServicioContenido uses for its timer, so both must
 * change together. Example: a direct request 50 s old → 50 ≥ 45, so it is not vigente, swiping is
 * off and the content shows Expiró.
 */
@Composable
private fun TarjetaServicio(
    pendiente: ServicioPendiente,
    horaLlegadaMs: Long,
    tick: Long,
    onTomar: () -> Unit,
    onRechazar: () -> Unit,
    onVerMapa: () -> Unit
) {
    // Services with a request id or from GEODRIVER stay open longer
    val duracionSegundos = if (pendiente.solicitudId > 0 || pendiente.appOrigen == "GEODRIVER") 300 else 45
    // Recomputed from the system clock on every recomposition; the per-second tick from the list
    // keeps it current.
    val segundosTranscurridos = ((System.currentTimeMillis() - horaLlegadaMs) / 1000).toInt()
    val estaVigente = segundosTranscurridos < duracionSegundos

    DeslizarParaRechazar(
        estaVigente,
        onRechazar
    ) {
        TarjetaServicioContenido(
            pendiente,
            horaLlegadaMs,
            tick,
            onTomar,
            onVerMapa
        )
    }
}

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
    // Horizontal offset of the card in pixels, negative when dragged left. It is remembered per
    // card key, so it survives recomposition.
    val offset = remember { Animatable(0f) }
    // Measured width in pixels, written by onSizeChanged. It stays 0 until the first layout, which
    // keeps the threshold at 0 and the hint hidden.
    var ancho by remember { mutableIntStateOf(0) }
    // The threshold is 35% of the width: on a 1000 px card the user must drag at least 350 px
    // either way.
    val umbral = ancho * 0.35f
    // Fraction of the threshold dragged, clamped to 0..1. Example: width 1000 px, offset −175 px →
    // 175 / 350 = 0.5; an offset of −500 px clamps to 1.
    val progreso = (if (umbral > 0) abs(offset.value) / umbral else 0f).coerceIn(0f, 1f)
    // At full progress the hint icon grows from 20dp to 26dp and the text changes to say that
    // releasing will reject.
    val listo = progreso >= 1f

    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { ancho = it.width }
    ) {
        // Indicación de rechazo detrás (responde al deslizamiento)
        if (progreso > 0.02f) {
            // The red layer sits behind the card and appears once progress passes 2%. Its alpha
            // rises from 0.08 to 0.28 with progress, e.g. 0.08 + 0.2 × 0.5 = 0.18 halfway. It
            // aligns to the end when dragging left and to the start when dragging right, so the
            // hint shows on the side the card uncovers.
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
                        // pointerInput is keyed on ancho, so the gesture block restarts when the
                        // width changes. When habilitado is false, no pointerInput is attached and
                        // the card cannot be dragged at all.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val umbral = ancho * 0.35f
                                if (umbral > 0f && abs(offset.value) >= umbral) {
                                    // Vuela hacia el lado del arrastre y luego rechaza
                                    val destino = if (offset.value < 0) -ancho.toFloat() else ancho.toFloat()
                                    // Past the threshold, the card flies to the full width on the
                                    // drag side in 180 ms. It then snaps back to 0 in finally, and
                                    // only after that is onRechazar called.
                                    scope.launch {
                                        try {
                                            offset.animateTo(destino, tween(180))
                                        } catch (ce: CancellationException) {
                                            // Cancellation is rethrown; finally still resets the
                                            // offset, but onRechazar is skipped because the
                                            // coroutine ends here.
                                            throw ce
                                        } catch (e: Throwable) {
                                            // no animar; el rechazo sigue vigente
                                        } finally {
                                            offset.snapTo(0f)
                                        }
                                        // Reached after the fly-out completes or throws something
                                        // other than cancellation, since such errors are swallowed
                                        // above, so the rejection still goes through when the
                                        // animation fails.
                                        onRechazar()
                                    }
                                } else {
                                    // Released short of the threshold: a bouncy spring returns the
                                    // card to 0, and if that animation throws anything other than
                                    // cancellation the card jumps to 0 instead.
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
                            },
                            onDragCancel = {
                                scope.launch {
                                    try {
                                        // A cancelled gesture returns the card the same way as a
                                        // release short of the threshold.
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
                            // Each drag delta launches a coroutine that adds dx to the current
                            // offset. snapTo stops any running animation, so dragging during a
                            // spring-back continues from where the card is. The change is consumed
                            // so parents do not also handle the movement.
                            scope.launch {
                                offset.snapTo(offset.value + dx)
                            }
                        }
                    }
                )
        ) { contenido() }
    }
}

// Tarjeta de un servicio pendiente: anillo del temporizador, encabezado, línea de resumen,
// alertas extra y fila de acciones.

@Composable
private fun TarjetaServicioContenido(
    pendiente: ServicioPendiente,
    horaLlegadaMs: Long,
    tick: Long,
    onTomar: () -> Unit,
    onVerMapa: () -> Unit
) {
    // Estado del timer: cuenta regresiva por servicio.
    val ahora = System.currentTimeMillis()
    // Arrival time is shown as HH:mm; the formatter is remembered so it is not rebuilt on every
    // tick.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Ventana de 5 min; 45 s para pedidos directos (sin solicitud backend) que no vienen de GeoDriver
    val esPedidoDirecto = pendiente.solicitudId <= 0L && pendiente.appOrigen != "GEODRIVER"
    // Direct requests (no backend request id and not from GEODRIVER) get 45 s and all others 300
    // s; this mirrors duracionSegundos in TarjetaServicio.
    val timerSegundos = if (esPedidoDirecto) 45 else 5 * 60
    // horaLlegadaMs is the start instant in epoch milliseconds.
    // If it lies 90 000 ms before ahora, 90 s have elapsed. ahora is read once per
    // composition, so the timer only moves when this composable recomposes.
    val segundosTranscurridos = ((ahora - horaLlegadaMs) / 1000).toInt()
    // Clamped at 0 so the ring never sweeps backwards: 300 s window, 320 s elapsed → 0.
    val segundosRestantes = (timerSegundos - segundosTranscurridos).coerceAtLeast(0)
    // The boundary counts as expired: exactly 45 s elapsed on a direct request already hides the
    // action buttons.
    val expirado = segundosTranscurridos >= timerSegundos
    // The ring text shows elapsed time, not time remaining: 75 s → "1:15". On expiry the ring
    // shows a dash instead.
    val timerTexto = String.format(Locale.getDefault(), "%d:%02d", segundosTranscurridos / 60, segundosTranscurridos % 60)
    // Mensaje original: colapsado 1 línea, toca para ver completo.
    var mensajeExpandido by remember { mutableStateOf(false) }
    // Fraction of the window still left, going from 1 at arrival down to 0; it picks the colour
    // and sets the arc length.
    val progreso = segundosRestantes.toFloat() / timerSegundos
    // Color del anillo según cuánto tiempo queda.
    val colorTimer = when {
        // Thresholds on the remaining fraction for a 300 s window: 75 s elapsed → 0.75, primary;
        // 250 s → 0.167, amber; 260 s → 0.133, alert; 300 s and beyond → inactive.
        expirado        -> GeoDesignSystem.Colors.inactivo
        progreso > 0.35f -> GeoDesignSystem.Colors.primario
        progreso > 0.15f -> GeoDesignSystem.Colors.ambarRelleno
        else            -> GeoDesignSystem.Colors.alertaRelleno
    }
    val cardShape = GeoDesignSystem.Shapes.tarjeta
    // Premium cards get a 10dp shadow and a 1.5dp gradient border, others a 4dp shadow and a thin
    // divider border. The shadow comes before clip, so it is drawn outside the rounded shape.
    val cardMod = Modifier
        .fillMaxWidth()
        .shadow(if (pendiente.esPremium) 10.dp else 4.dp, cardShape, clip = false)
        .clip(cardShape)
        .background(GeoDesignSystem.Colors.superficieTarjeta)
        .then(
            if (pendiente.esPremium)
                Modifier.border(1.5.dp, Brush.horizontalGradient(
                    listOf(GeoDesignSystem.Colors.placa, GeoDesignSystem.Colors.premiumDorado)
                ), cardShape)
            else
                Modifier.border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, cardShape)
        )

    Column(modifier = cardMod) {

        // ── Encabezado premium a lo largo de todo el ancho ────────────────
        if (pendiente.esPremium) {
            // Full-width band above the padded body, drawn only for premium cards.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GeoDesignSystem.Colors.placa)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Star, contentDescription = null,
                    modifier = Modifier.size(10.dp), tint = GeoDesignSystem.Colors.sobrePlaca)
                Spacer(Modifier.width(4.dp))
                Text("TARIFA FIJA", color = GeoDesignSystem.Colors.sobrePlaca,
                    fontSize = 8.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
            }
        }

        Column(modifier = Modifier.padding(GeoDesignSystem.Spacing.chico)) {

        // ── Anillo + cuerpo ──────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Anillo con el temporizador.
            AnilloTiempo(if (expirado) 0f else progreso, colorTimer,
                if (expirado) "—" else timerTexto)

            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))

            // ── Cuerpo compacto ──────────────────────────────────────────
            Column(modifier = Modifier.weight(1f)) {
                // Barrio grande + ficha alertas + # orden
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        pendiente.barrio,
                        color = GeoDesignSystem.Colors.textoPrincipal,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The chip shows only the number of extras; their texts appear below, and only
                    // while the message is expanded.
                    if (pendiente.extras.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        FichaAlerta(pendiente.extras.size)
                    }
                    // An empty order number shows nothing rather than a lone #.
                    if (pendiente.numeroOrden.isNotEmpty()) {
                        Spacer(Modifier.width(5.dp))
                        Text("#" + pendiente.numeroOrden,
                            color = GeoDesignSystem.Colors.info, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
                    }
                }
                // lugar + hora + distancia + tiempo en una línea
                val resumen = buildString {
                    // Built as place · arrival time · distance · pickup estimate. Example: grupo "
                    // Centro ", arrival at 14:05, distancia 2.345, tiempoMinutos 6.6 → "Centro ·
                    // 14:05 · 2.3 km · ~7 min". A blank grupo drops the first part and its
                    // separator. String.format uses the default locale, so the decimal separator
                    // follows that locale.
                    val lugar = pendiente.grupo.trim()
                    if (lugar.isNotEmpty()) append("$lugar · ")
                    append(timeFormat.format(Date(horaLlegadaMs)))
                    append(" · %.1f km".format(pendiente.distancia))
                    // Tiempo estimado de recogida
                    append(" · ~%.0f min".format(pendiente.tiempoMinutos))
                }
                Text(resumen, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Mensaje original: toca para ver el texto completo
                if (pendiente.mensajeOriginal.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    // A tap toggles between one ellipsized line and the full text. The flag is
                    // remembered per card, and the same flag also reveals the alert chips.
                    Text(pendiente.mensajeOriginal,
                        color = GeoDesignSystem.Colors.textoMuteado,
                        fontSize = 11.5.sp,
                        maxLines = if (mensajeExpandido) Int.MAX_VALUE else 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 15.sp,
                        modifier = Modifier.fillMaxWidth().clip(GeoDesignSystem.Shapes.chip)
                            .clickable { mensajeExpandido = !mensajeExpandido })
                }
            }
        }

        // Chips de alertas (solo al expandir el mensaje)
        if (pendiente.extras.isNotEmpty() && mensajeExpandido) {
            Spacer(Modifier.height(5.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // At most four alert chips are shown, each with its type's emoji before the text.
                pendiente.extras.take(4).forEach { extra ->
                    Text("${extra.tipo.emoji} ${extra.texto}",
                        color = GeoDesignSystem.Colors.alertaPeligro, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(GeoDesignSystem.Colors.alertaClaro)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        maxLines = 1)
                }
            }
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))

        // ── Acciones de la tarjeta ───────────────────────────────────────────
        if (expirado) {
            // Servicio sin acción posible: marcado como expirado, sin botón "Tomar".
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(GeoDesignSystem.Shapes.boton).background(GeoDesignSystem.Colors.neutro)
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                // Expired cards get a neutral label and no actions; TarjetaServicio also turns
                // swiping off for them, because they are no longer vigente.
                Text("Expiró", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GeoDesignSystem.Colors.textoMuteado)
            }
        } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Ver mapa: botón redondo
            BotonCircularMarca(Icons.Default.Public, "Ver mapa", onVerMapa, 40.dp)

            // Botón principal: ocupa el ancho restante
            val yaEnCurso = ServicioEnCursoManager.servicioEnCurso.value != null
            // Both values are read from ServicioEnCursoManager on each composition. A held service
            // blocks taking another: the button turns neutral and its click is disabled. With only
            // a service in progress, the button still works but reads Apartar para después.
            val yaHayEnCola = ServicioEnCursoManager.servicioEnEspera.value != null
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(
                        when {
                            yaHayEnCola -> GeoDesignSystem.Colors.neutro
                            else        -> GeoDesignSystem.Colors.primario
                        }
                    )
                    .clickable(enabled = !yaHayEnCola) { onTomar() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    when {
                        // The order of checks matters: a held service wins over one in progress,
                        // so with both set the label says one is already held.
                        yaHayEnCola -> "Ya tienes uno apartado"
                        yaEnCurso   -> "Apartar para después"
                        else        -> "Tomar servicio"
                    },
                    color = when {
                        yaHayEnCola -> GeoDesignSystem.Colors.textoMuteado
                        else        -> GeoDesignSystem.Colors.textoSobreColor
                    },
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
            }
        }
        } // fin del bloque de acciones (solo si no expiró)

        } // fin del Column con padding
    }
}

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
        // Singular only for exactly 1; 0 would read "0 notas", but the card shows this chip only
        // when extras exist.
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
    // The target is clamped to 0..1 and animated linearly over 900 ms, just under the one-second
    // tick, so the arc glides between updates instead of jumping.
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
            // Both arcs are inset by half the stroke width so the stroke stays inside the canvas:
            // in the 46dp box with a 3.5dp stroke, each arc spans 42.5dp.
            val grosor = 3.5.dp.toPx()
            // Full-circle track in the divider colour, drawn first so the progress arc covers it.
            drawArc(
                color = divisor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(grosor / 2, grosor / 2),
                size = Size(size.width - grosor, size.height - grosor),
                style = Stroke(width = grosor, cap = StrokeCap.Round)
            )
            // The progress arc starts at the top (−90°) and sweeps clockwise by 360° times the
            // fraction, e.g. 0.25 → 90°, a quarter ring.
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

private fun setServicioContenidoValor(state: MutableState<Boolean>, nuevo: Boolean) {
    state.value = nuevo
}

// ==========================================
// MINI-MAPA INTERACTIVO (CON MARCADOR DE CARRO)
// ==========================================
@Composable
private fun MiniMapaHome(
    modifier: Modifier = Modifier,
    onExpandir: () -> Unit
) {
    // Hosts a MapLibre MapView inside Compose. AndroidView's factory creates the view and stores
    // it in mapViewState, so the observer can forward start, resume, pause, stop and destroy to
    // it. Events that arrive before the factory runs find null and are skipped. The map ignores
    // gestures, and taps are handled by a clickable layer and a corner button, which both call
    // onExpandir.
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapViewState = remember { mutableStateOf<MapView?>(null) }

    // Keyed on the lifecycle owner and removed on dispose, so the MapView receives events only
    // while this composable is in the composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapViewState.value?.onStart()
                Lifecycle.Event.ON_RESUME -> mapViewState.value?.onResume()
                Lifecycle.Event.ON_PAUSE -> mapViewState.value?.onPause()
                Lifecycle.Event.ON_STOP -> mapViewState.value?.onStop()
                Lifecycle.Event.ON_DESTROY -> mapViewState.value?.onDestroy()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = modifier
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.mapaFondo)
            .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.mapaBorde, GeoDesignSystem.Shapes.panel)
    ) {
        // The style loads asynchronously: UI settings, camera and marker are applied only inside
        // its callback, once the style is ready.
        AndroidView(
            factory = { ctx ->
                val mapView = MapView(ctx)
                mapView.getMapAsync { mapLibreMap ->
                    mapLibreMap.setStyle(Style.Builder().fromUri(ESTILO_MINI_MAPA)) {
                        // Attribution, logo and all gestures are turned off, so the map cannot be
                        // panned or zoomed here; the clickable overlay above takes the taps.
                        mapLibreMap.uiSettings.apply {
                            isAttributionEnabled = false
                            isLogoEnabled = false
                            setAllGesturesEnabled(false) // Cero interacción en el fondo
                        }

                        // Uses the last known location at the moment the style finishes loading,
                        // centred at zoom 14. When no location is known, the camera keeps its
                        // default and no marker is drawn. Nothing in this composable moves the
                        // camera or the marker later.
                        GeoLocationManager.ultimaUbicacion?.let { loc ->
                            mapLibreMap.cameraPosition = CameraPosition.Builder()
                                .target(LatLng(loc.latitude, loc.longitude))
                                .zoom(14.0)
                                .build()

                            // Dibujamos al carro en su ubicación inicial
                            dibujarMarcadorMiniMapa(mapLibreMap, loc.latitude, loc.longitude)
                        }
                    }
                }
                mapViewState.value = mapView
                mapView
            },
            modifier = Modifier.fillMaxSize()
        )

        // Declared after the map, so it is drawn on top and receives taps anywhere over the map
        // area.
        Box(modifier = Modifier.fillMaxSize().clickable(onClick = onExpandir))

        // Corner button, declared last so it sits above the overlay; it runs the same action.
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(GeoDesignSystem.Spacing.medio)) {
            BotonCircularMarca(
                Icons.Default.OpenInFull,
                "Expandir mapa",
                onExpandir
            )
        }
    }
}

// ==========================================
// HELPERS PARA LA FLECHA EN EL MINI-MAPA
// ==========================================
internal fun crearBitmapFlecha(): Bitmap {
    // 60 × 60 px ARGB_8888 bitmap drawn with an Android Canvas; dibujarMarcadorMiniMapa registers
    // it under the flecha-carro id.
    val size = 60
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#02E685")
        style = Paint.Style.FILL
    }
    val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#070C1E")
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeJoin = Paint.Join.ROUND
    }

    // Upward arrow outline: tip at (30, 4), right wing (50, 52), inner notch (30, 40), left wing
    // (10, 52), then closed back to the tip.
    val path = Path().apply {
        moveTo(size / 2f, 4f)
        lineTo(size - 10f, size - 8f)
        lineTo(size / 2f, size - 20f)
        lineTo(10f, size - 8f)
        close()
    }

    // The fill is drawn first and the 4 px round-joined stroke second, so the outline sits over
    // the fill's edge.
    canvas.drawPath(path, paint)
    canvas.drawPath(path, paintStroke)
    return bmp
}

/**
 * Places the arrow marker at a coordinate on the loaded style. Repeated calls do not duplicate
 * anything: the image is added only once, and later calls move the existing GeoJSON source instead
 * of adding a second source and layer. The image, source and layer ids must stay consistent with
 * each other.
 */
private fun dibujarMarcadorMiniMapa(mapLibreMap: MapLibreMap, lat: Double, lng: Double) {
    mapLibreMap.getStyle { style ->
        if (style.getImage("flecha-carro") == null) {
            style.addImage("flecha-carro", crearBitmapFlecha())
        }

        // GeoJSON points take longitude first, so lng and lat appear in the opposite order from
        // the function's parameters.
        val point = Point.fromLngLat(lng, lat)
        val feature = Feature.fromGeometry(point)

        val existingSource = style.getSourceAs<GeoJsonSource>("mini-carro-source")
        if (existingSource != null) {
            existingSource.setGeoJson(feature)
        } else {
            val source = GeoJsonSource("mini-carro-source", feature)
            style.addSource(source)

            // Overlap is allowed so collision checks never hide the marker; viewport rotation
            // keeps the arrow fixed relative to the screen rather than to the map.
            val layer = SymbolLayer("mini-carro-layer", "mini-carro-source")
                .withProperties(
                    PropertyFactory.iconImage("flecha-carro"),
                    PropertyFactory.iconSize(1.1f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconRotationAlignment("viewport") // La flecha apunta al Norte en el fondo
                )
            style.addLayer(layer)
        }
    }
}

// Helper para el cronómetro
private fun formatearTiempoConectado(segundosTotales: Int): String {
    // Compact form for the status bar: 754 s → m 12, s 34 → "12m 34s"; 3725 s → h 1, m 2 → "1h
    // 02m", with seconds dropped once an hour has passed.
    val h = segundosTotales / 3600
    val m = (segundosTotales % 3600) / 60
    val s = segundosTotales % 60
    return if (h > 0) String.format(Locale.getDefault(), "%dh %02dm", h, m) else String.format(Locale.getDefault(), "%02dm %02ds", m, s)
}

private fun obtenerSaludo(): String {
    return when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "¡BUENOS DÍAS!"
        in 12..18 -> "¡BUENAS TARDES!"
        else -> "¡BUENAS NOCHES!"
    }
}

/**
 * Four-tab bar. rutaActual selects the tab whose route string matches exactly. Tapping the current
 * tab does nothing; any other tab navigates with the save-and-restore pattern below.
 */
@Composable
fun BottomNavBar(navController: NavController, rutaActual: String) {
    // Each entry is route, label and icon; the label also serves as the icon's content
    // description.
    val items = listOf(
        Triple("home", "Inicio", Icons.Default.Home),
        Triple("taximetro", "Taxímetro", Icons.Default.Speed),
        Triple("historial", "Ganancias", Icons.Default.AttachMoney),
        Triple("perfil", "Perfil", Icons.Default.Person)
    )
    NavigationBar(
        modifier = Modifier.height(60.dp),
        containerColor = GeoDesignSystem.Colors.navFondo,
        tonalElevation = 0.dp
    ) {
        items.forEach { (ruta, etiqueta, icono) ->
            val selected = rutaActual == ruta
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (rutaActual != ruta) {
                        navController.navigate(ruta) {
                            // Patrón estándar de Navigation Compose para tabs:
                            // no apila pantallas al cambiar de tab y conserva el estado
                            popUpTo(navController.graph.startDestinationId) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(icono, contentDescription = etiqueta) },
                label = { Text(etiqueta) },
                colors = NavigationBarItemDefaults.colors(
                    // Tab seleccionado: ícono sobre la píldora de color primario.
                    selectedIconColor = GeoDesignSystem.Colors.textoSobreColor,
                    selectedTextColor = GeoDesignSystem.Colors.primario,
                    indicatorColor = GeoDesignSystem.Colors.primario,
                    unselectedIconColor = GeoDesignSystem.Colors.textoMuteado,
                    unselectedTextColor = GeoDesignSystem.Colors.textoMuteado
                )
            )
        }
    }
}

// ---------------------------------------------------------------------------
// HEADER
// ---------------------------------------------------------------------------

/** Título de sección con una franja de acento delante, en mayúsculas y color secundario, con una acción opcional al final. */
@Composable
internal fun TituloSeccion(texto: String, acción: (@Composable () -> Unit)? = null) {
    // SpaceBetween pushes the optional action to the far end; without an action, only the accent
    // bar and label are shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(GeoDesignSystem.Colors.primario)
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // The text is uppercased when drawn, so callers pass it in ordinary case.
            Text(
                text = texto.uppercase(),
                color = GeoDesignSystem.Colors.textoSecundario,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.3.sp
            )
        }
        acción?.invoke()
    }
}

/**
 * Round gradient button used for map and expand actions. The default size comes from the design
 * system, while the status bar and cards pass 38dp and 40dp. clickable comes after clip, so the
 * ripple stays inside the circle.
 */
@Composable
private fun BotonCircularMarca(
    icono: ImageVector,
    descripcion: String,
    onClick: () -> Unit,
    tamano: Dp = GeoDesignSystem.Size.botonCircular,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(tamano)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        GeoDesignSystem.Colors.primarioClaro,
                        GeoDesignSystem.Colors.primarioOscuro
                    )
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icono,
            contentDescription = descripcion,
            modifier = Modifier.size(GeoDesignSystem.Size.icono),
            tint = GeoDesignSystem.Colors.textoSobreColor
        )
    }
}

@Composable
private fun Divisor(margen: Dp = 0.dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = margen)
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

/**
 * Placeholder card with an icon in a tinted circle, a title and a centred subtitle;
 * ListaServiciosTarjetas uses it for an empty queue.
 */
@Composable
private fun EstadoVacio(
    titulo: String,
    subtitulo: String,
    icono: ImageVector
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta.copy(alpha = 0.5f))
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.panel
            )
            .padding(
                horizontal = GeoDesignSystem.Spacing.estandar,
                vertical = GeoDesignSystem.Spacing.extraLargo
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(54.dp).clip(CircleShape)
                .background(GeoDesignSystem.Colors.primarioFondo),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                tint = GeoDesignSystem.Colors.primario
            )
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
        Text(
            text = titulo,
            style = GeoDesignSystem.Typography.subtitulo
        )
        Spacer(Modifier.height(GeoDesignSystem.Spacing.extraChico))
        Text(
            text = subtitulo,
            style = GeoDesignSystem.Typography.etiqueta,
            textAlign = TextAlign.Center
        )
    }
}

// Pulsing circular status indicator: draws an animated ring behind a fixed dot.
@Composable
private fun CirculoEstadoPulsante(
    activo: Boolean,
    pulsar: Boolean,
    color: Color,
    compacto: Boolean = false
) {
    // When activo and pulsar are both true, the ring scales from 1 to 1.4 while fading from 0.6 to
    // 0, reversing every 1.2 s. Otherwise both animations have equal start and end values, so they
    // stay at 1 and 0.6, and the ring is not drawn anyway.
    val transition = rememberInfiniteTransition(label = "pulso")
    val escala by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (activo && pulsar) 1.4f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "escala"
    )
    val alpha by transition.animateFloat(
        initialValue = 0.6f,
        targetValue = if (activo && pulsar) 0f else 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )

    // Compact sizes are 20/14/11dp and regular ones 26/18/14dp for the box, pulse ring and dot. At
    // 1.4× scale the ring stays inside its box: 14 × 1.4 = 19.6dp < 20dp and 18 × 1.4 = 25.2dp <
    // 26dp.
    val tamanoExterior = if (compacto) 20.dp else 26.dp
    val tamanoPulso = if (compacto) 14.dp else 18.dp
    val tamanoInterior = if (compacto) 11.dp else 14.dp

    Box(
        modifier = Modifier.size(tamanoExterior),
        contentAlignment = Alignment.Center
    ) {
        if (activo && pulsar) {
            Box(
                modifier = Modifier
                    .size(tamanoPulso)
                    .scale(escala)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(color)
            )
        }
        Box(
            modifier = Modifier
                .size(tamanoInterior)
                .clip(CircleShape)
                .background(color)
        )
    }
}

// Card shown when no shift is running.
// It lays out the status icon and captions, and a button that starts the shift.
@Composable
private fun TarjetaIniciarTurno(onIniciar: () -> Unit) {
    // Card with a status icon, two fixed lines and a full-width button row. The whole row is
    // clickable and only forwards to onIniciar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, GeoDesignSystem.Shapes.panel, clip = false)
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.panel,
            )
            .padding(GeoDesignSystem.Spacing.estandar)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                    tint = GeoDesignSystem.Colors.textoSecundario,
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Fuera de turno",
                    maxLines = 1,
                    style = GeoDesignSystem.Typography.subtitulo,
                )
                Text(
                    "No estás recibiendo servicios",
                    maxLines = 1,
                    style = GeoDesignSystem.Typography.etiqueta,
                )
            }
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GeoDesignSystem.Size.botonAlto)
                .clip(GeoDesignSystem.Shapes.boton)
                .background(GeoDesignSystem.Colors.primario)
                .clickable { onIniciar() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                tint = GeoDesignSystem.Colors.textoSobreColor,
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            Text(
                "Iniciar turno",
                color = GeoDesignSystem.Colors.textoSobreColor,
                style = GeoDesignSystem.Typography.botonAccion,
            )
        }
    }
}

// Tarjeta del servicio apartado, con los botones para soltarlo o iniciarlo.
@Composable
fun TarjetaApartado(controller: NavController) {
    // Returns before emitting anything when no service is held, so callers can place this card
    // unconditionally.
    val apartado      = ServicioEnCursoManager.servicioEnEspera.value ?: return
    // With a service in progress, the held card shows only a note; the release and start buttons
    // exist only when nothing is in progress.
    val enCurso       = ServicioEnCursoManager.servicioEnCurso.value
    val context       = LocalContext.current
    // Tied to this composable, so the release coroutine is cancelled if the card leaves the
    // composition.
    val scope         = rememberCoroutineScope()
    // Guarda si ya se tocó el botón para deshabilitarlo de inmediato.
    val soltandoState = remember { mutableStateOf(false) }
    var soltando      by soltandoState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.medio)
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(1.5.dp, GeoDesignSystem.Colors.ambar.copy(alpha = 0.55f), GeoDesignSystem.Shapes.tarjeta)
            .padding(GeoDesignSystem.Spacing.chico)
    ) {

        // ── Título ────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector        = Icons.Default.Bookmark,
                contentDescription = null,
                modifier           = Modifier.size(14.dp),
                tint               = GeoDesignSystem.Colors.ambar
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text          = "SERVICIO APARTADO",
                color         = GeoDesignSystem.Colors.ambar,
                fontSize      = 9.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
            Spacer(Modifier.weight(1f))
            if (apartado.numeroOrden.isNotEmpty()) {
                Text(
                    text       = "#${apartado.numeroOrden}",
                    color      = GeoDesignSystem.Colors.info,
                    fontSize   = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(Modifier.height(3.dp))

        // ── Origen ────────────────────────────────────────────────
        Text(
            text     = apartado.barrio,
            color    = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 17.sp,
            fontWeight  = FontWeight.Bold,
            maxLines    = 1,
            overflow    = TextOverflow.Ellipsis
        )
        if (apartado.mensajeOriginal.isNotEmpty()) {
            Text(
                text     = apartado.mensajeOriginal,
                color    = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))

        if (enCurso != null) {
            Text(
                text     = "Se inicia al terminar el servicio actual.",
                color    = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp
            )
        } else {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Soltar – deshabilitado mientras suelta
                Box(
                    modifier = Modifier
                        .height(42.dp)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .border(1.5.dp, GeoDesignSystem.Colors.alertaPeligro.copy(alpha = 0.5f), GeoDesignSystem.Shapes.boton)
                        .clickable(enabled = !soltando) {
                            // The flag is set before the coroutine starts, so a second tap is
                            // ignored while the removal runs; soltarApartado sets it back to
                            // false when it is done.
                            soltando = true
                            scope.launch {
                                // The request is released on the backend before the hold is
                                // cleared. Once the value becomes null, the card returns at the
                                // top and disappears.
                                soltarApartado(apartado, context, soltandoState)
                            }
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label follows the same flag that disables the click, so Soltando… is
                    // shown for exactly as long as taps are ignored.
                    Text(if (soltando) "Soltando…" else "Soltar",
                        color      = GeoDesignSystem.Colors.alertaPeligro,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold)
                }
                // Iniciar – alta, ocupa el espacio restante
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(GeoDesignSystem.Colors.primario)
                        .clickable {
                            // promoverEnEspera is called before navigating, so the change is made
                            // before the mapa route opens.
                            ServicioEnCursoManager.promoverEnEspera()
                            controller.navigate("mapa")
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    Text(
                        text       = "Iniciar servicio",
                        color      = GeoDesignSystem.Colors.textoSobreColor,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
// ================= FIN BLOQUE TarjetaApartado =================

// State readers and writers, plus wrappers that re-invoke the home screen's composables with the same arguments.
private fun TarjetaApartadoValor(state: MutableState<Boolean>): Boolean  { return state.value }
private fun TarjetaApartadoSetValue(state: MutableState<Boolean>, value: Boolean)  { state.value = value }
private fun HomeScreenTexto(state: State<String>): String  { return state.value }
private fun HomeScreenPermisos(state: State<EstadoPermisos.Estado>): EstadoPermisos.Estado  { return state.value }
private fun HomeScreenSetDouble(state: androidx.compose.runtime.MutableDoubleState, value: Double)  { state.doubleValue = value }
private fun HomeScreenSetInt(state: androidx.compose.runtime.MutableIntState, value: Int)  { state.intValue = value }
private fun HomeScreenServicios(state: State<List<FloatingServiceQueue.TarjetaServicio>>): List<FloatingServiceQueue.TarjetaServicio>  { return state.value }
private fun HomeScreenContadorUno(state: State<Int?>): Int?  { return state.value }
private fun HomeScreenContadorDos(state: State<Int?>): Int?  { return state.value }
private fun InterruptorFraccionDp(state: State<Dp>): Dp  { return state.value }
private fun InterruptorColor(state: State<Color>): Color  { return state.value }
private fun ListaServiciosTarjetasValor(state: State<List<FloatingServiceQueue.TarjetaServicio>>): List<FloatingServiceQueue.TarjetaServicio>  { return state.value }
private fun DeslizarSetInt(state: androidx.compose.runtime.MutableIntState, value: Int)  { state.intValue = value }
private fun AnilloTiempoValor(state: State<Float>): Float  { return state.value }
private fun MiniMapaSetView(state: MutableState<MapView?>, value: MapView?)  { state.value = value }
private fun CirculoPulsanteValorUno(state: State<Float>): Float  { return state.value }
private fun CirculoPulsanteValorDos(state: State<Float>): Float  { return state.value }
@Composable private fun AnilloTiempoVista(fraccion: Float, color: Color, texto: String) { AnilloTiempo(fraccion, color, texto) }
@Composable private fun BarraEstadoVista(conectado: Boolean, segundosConectado: Int, recibidasHoy: Int, tomadasHoy: Int, onToggleConexion: () -> Unit, onToggleDisponible: () -> Unit, onAbrirMapa: () -> Unit) { BarraEstado(conectado, segundosConectado, recibidasHoy, tomadasHoy, onToggleConexion, onToggleDisponible, onAbrirMapa) }
@Composable private fun BotonCircularMarcaVista(icono: ImageVector, descripcion: String, onClick: () -> Unit, tamano: Dp, modifier: Modifier) { BotonCircularMarca(icono, descripcion, onClick, tamano, modifier) }
@Composable private fun CabeceraConductorVista(nombre: String, ganadoHoy: String, activo: Boolean) { CabeceraConductor(nombre, ganadoHoy, activo) }
@Composable private fun CirculoEstadoPulsanteVista(activo: Boolean, pulsando: Boolean, color: Color, compacto: Boolean) { CirculoEstadoPulsante(activo, pulsando, color, compacto) }
@Composable private fun DeslizarParaRechazarVista(habilitado: Boolean, onRechazar: () -> Unit, content: @Composable () -> Unit) { DeslizarParaRechazar(habilitado, onRechazar, content) }
@Composable private fun DivisorVista(margen: Dp) { Divisor(margen) }
@Composable private fun FichaAlertaVista(cantidad: Int) { FichaAlerta(cantidad) }
@Composable private fun FichaContadorVista(icono: ImageVector, cantidad: Int, descripcion: String) { FichaContador(icono, cantidad, descripcion) }
@Composable private fun InterruptorLibreOcupadoVista(libre: Boolean, onToggle: () -> Unit, compacto: Boolean) { InterruptorLibreOcupado(libre, onToggle, compacto) }
@Composable private fun MiniMapaHomeVista(modifier: Modifier, onExpandir: () -> Unit) { MiniMapaHome(modifier, onExpandir) }
/**
 * Both Long values are passed by position, so swapping horaLlegadaMs and tick still compiles.
 */
@Composable private fun TarjetaServicioVista(servicio: ServicioPendiente, horaLlegadaMs: Long, tick: Long, onTomar: () -> Unit, onRechazar: () -> Unit, onVerMapa: () -> Unit) { TarjetaServicio(servicio, horaLlegadaMs, tick, onTomar, onRechazar, onVerMapa) }
@Composable private fun TarjetaServicioContenidoVista(servicio: ServicioPendiente, horaLlegadaMs: Long, tick: Long, onTomar: () -> Unit, onVerMapa: () -> Unit) { TarjetaServicioContenido(servicio, horaLlegadaMs, tick, onTomar, onVerMapa) }
@Composable private fun TituloSeccionVista(texto: String, content: (@Composable () -> Unit)?) { TituloSeccion(texto, content) }

/**
 * Small counter chip. The icon's content description carries the caption (Recibidas hoy, Tomadas
 * hoy), since the chip shows only the icon and the number.
 */
@Composable
private fun FichaContador(icono: ImageVector, valor: Int, descripcion: String) {
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.chip)
            .background(GeoDesignSystem.Colors.neutro)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icono,
            contentDescription = descripcion,
            tint = GeoDesignSystem.Colors.textoMuteado,
            modifier = Modifier.size(11.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = valor.toString(),
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Interruptor deslizante: una píldora (track) y un pulgar que se desliza
 * hacia el lado activo con física de resorte.
 */
@Composable
private fun InterruptorLibreOcupado(libre: Boolean, onToggle: () -> Unit, compacto: Boolean) {
    // The compact track is 104dp with a 51dp thumb, the regular one 138dp with a 68dp thumb. Each
    // label takes half the track, so the thumb covers roughly one label.
    val anchoTrack = if (compacto) 104.dp else 138.dp
    val tamañoPulgar = if (compacto) 51.dp else 68.dp
    val pad = 3.dp

    // Thumb offset: when libre, 3dp from the left; otherwise track − thumb − pad, e.g. compact 104
    // − 51 − 3 = 50dp, regular 138 − 68 − 3 = 67dp. A damping ratio of 0.5 lets the spring
    // overshoot slightly before settling.
    val desplazamiento by animateDpAsState(
        targetValue = if (libre) pad else (anchoTrack - tamañoPulgar - pad),
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "deslizarEstado"
    )
    // The thumb colour cross-fades over 300 ms between primary for Libre and amber for Ocupado.
    val colorPulgar by animateColorAsState(
        targetValue = if (libre) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.ambar,
        animationSpec = tween(300),
        label = "colorPulgar"
    )

    // The whole track is one clickable, so tapping either half calls onToggle the same way.
    Box(
        modifier = Modifier
            .width(anchoTrack)
            .height(if (compacto) 44.dp else 46.dp)
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(GeoDesignSystem.Colors.superficieAlta)
            .clickable { onToggle() },
        contentAlignment = Alignment.CenterStart
    ) {
        // Pulgar deslizante
        Box(
            Modifier
                .offset(x = desplazamiento)
                .width(tamañoPulgar)
                .height(if (compacto) 38.dp else 40.dp)
                .clip(GeoDesignSystem.Shapes.pildora)
                .background(colorPulgar)
        )
        // Etiquetas (Libre a la izquierda, Ocupado a la derecha)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label under the thumb uses the on-colour text and the other uses the secondary
            // colour. The thumb is declared first, so both labels are drawn on top of it.
            Text(
                "Libre",
                modifier = Modifier.weight(1f),
                color = if (libre) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
                fontSize = if (compacto) 11.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Text(
                "Ocupado",
                modifier = Modifier.weight(1f),
                color = if (!libre) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
                fontSize = if (compacto) 11.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
