@file:JvmName("HomeScreenKt")

package com.example.geodriver.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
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
import com.example.geodriver.core.SonidoEstado
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.location.UbicacionReporter
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.esPantallaAnchaGeo
import com.example.geodriver.ui.theme.margenLateralGeo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ESTILO_MINI_MAPA = "https://tiles.openfreemap.org/styles/positron"

val historialEnMemoria: SnapshotStateList<ItemHistorial> = mutableStateListOf()

@Composable
fun HomeScreen(authViewModel: AuthViewModel, navController: NavController) {
    val context = LocalContext.current
    val c = GeoDesignSystem.Colors
    val margenLateralGeo = margenLateralGeo()
    val altoMapaGrande = if (esPantallaAnchaGeo()) 340.dp else 260.dp

    val nombre by authViewModel.nombreDriver.collectAsState()
    var disponible         by remember { mutableStateOf(MessageProcessor.disponible) }

    // Precarga los sonidos y revisa si hay versión nueva.
    LaunchedEffect(Unit) {
        // Sounds are preloaded on first composition so the first status sound does not wait on
        // loading.
        SonidoEstado.precargar(context)
        ActualizacionManager.revisar(context)
    }
    val estaConectado      = ConexionManager.estaConectado
    // Suscribe la pantalla a los cambios de permisos.
    EstadoPermisos.estado.collectAsState()

    // Revisa los permisos al volver a la app (por si el conductor los activó en Ajustes)
    // y re-consulta el estado real de la conexión.
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                // Permissions are re-checked on every resume, so a change made in Settings shows
                // up without restarting the screen.
                EstadoPermisos.revisarAhora(context)
                // Launched on the composition scope, so the refresh is cancelled if the screen
                // leaves composition.
                scope.launch { ConexionManager.refrescarConexion(context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal the observer would keep firing after the screen is gone. Because the
        // effect is keyed on `lifecycleOwner`, a new owner removes the old observer and registers
        // a fresh one.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Ganancia de la sesión actual + cronómetro en vivo (basados en conectadoDesdeMillis)
    var totalDiaCOP     by remember { mutableDoubleStateOf(TaximetroEngine.totalDiaCOP) }
    var segundosConectado by remember { mutableIntStateOf(0) }
    // Keyed on `estaConectado`: each change cancels the running loop and starts a new one. On
    // disconnect the counter is reset to 0 and no loop runs.
    LaunchedEffect(estaConectado) {
        if (!estaConectado) { segundosConectado = 0; return@LaunchedEffect }
        while (true) {
            // When no start time is recorded, `inicio` falls back to now, so the counter shows 0
            // instead of a huge or negative number.
            val inicio = ConexionManager.conectadoDesdeMillis ?: System.currentTimeMillis()
            // Elapsed time is recomputed from the wall clock on every tick rather than by adding
            // 1, so late `delay` wake-ups never pile up as drift. For example, a start 90 500 ms
            // ago gives 90.
            segundosConectado = ((System.currentTimeMillis() - inicio) / 1000).toInt()
            delay(1000)
        }
    }

    // Sincroniza disponibilidad y total del día con los avisos de estado y contador
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The intent itself is not read. Either action re-reads both shared values, so one
                // broadcast refreshes availability and the day total together.
                disponible = MessageProcessor.disponible
                totalDiaCOP = TaximetroEngine.totalDiaCOP
            }
        }

        // 🔑 construir IntentFilter
        val filter = IntentFilter().apply {
            addAction("com.example.geodriver.ESTADO_CAMBIO")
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
            // This pairs with the registration above. Leaving it out would keep the receiver and
            // its captured state alive after the screen leaves composition.
            context.unregisterReceiver(receiver)
        }
    }


    
    // The trailing `Unit` fixes this lambda's type as `() -> Unit`, which the banner callbacks
    // expect.
    val alternarConexion = {
        if (estaConectado) {
                    ConexionManager.desconectar(context)
                    // The shared flag is re-read after the call, so local state reflects whatever
                    // `desconectar` left in it.
                    disponible = MessageProcessor.disponible
                    SonidoEstado.desconectado(context)
               
        } else {

            ConexionManager.conectar(context)
            // Re-read for the same reason after `conectar`.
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

     val alternarDisponible = {
  MessageProcessor.disponible = !MessageProcessor.disponible
  disponible = MessageProcessor.disponible
  // Avisa del cambio de estado dentro de la app
  context.sendBroadcast(
    Intent("com.example.geodriver.ESTADO_CAMBIO").apply {
      // `setPackage` restricts delivery to this app, which is what the not-exported receiver
      // accepts.
      setPackage(context.packageName)
    }
  )
}

    // Hay tarjetas de servicio en la cola flotante.
    val servicios by FloatingServiceQueue.tarjetasFlow.collectAsState()
    val hayServicios = servicios.isNotEmpty()

    // Métricas del día, filtradas por el dueño de los datos.
    val database = remember { GeoDriverDatabase.getInstance(context) }
    val duenoDatos = remember { TokenManager.duenoDatos(context) }
    // The date is captured once per composition by `remember`. If the screen stays composed past
    // midnight, the counts keep querying the earlier day.
    val hoy = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    // This shows 0 until the DAO emits its first value.
    val recibidasHoy by database.carreraDao()
        .conteoDia(hoy, duenoDatos)
        .collectAsState(initial = 0)
    val tomadasHoy by database.carreraDao()
        .conteoTomadasDia(hoy, duenoDatos)
        .collectAsState(initial = 0)

    // Cuando llega la instrucción de bloqueo, al aceptar se cierra la sesión.
    val motivoBloqueo = UbicacionReporter.motivoBloqueo
    // `onDismissRequest` does nothing, so the dialog can only close through the button.
    // `motivoBloqueo` is cleared before `cerrarSesion` so the dialog does not reappear.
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
    val descargando = ActualizacionManager.estado.value == EstadoDescarga.DESCARGANDO
    // This is read once per composition for the notice text. The button re-checks it on click,
    // because the permission may have been granted since.
    val puedeInstalar = ActualizacionManager.puedeInstalar(context)
    // Se muestra SOLO si hay versión nueva y (el usuario no la descartó ó es obligatoria).
    if (nuevaVersion != null && (nuevaVersion.obligatoria || !descartada)) {
        val v = nuevaVersion
        // Outside taps are ignored during a download so the progress stays visible.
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
                            scope.launch { ActualizacionManager.instalar(context) }
                        }
                    },
                ) { Text(if (descargando) "Descargando…" else "Actualizar") }
            },
            // Si es obligatoria no hay opción de descartar.
            dismissButton = {
                if (!v.obligatoria) {
                    TextButton(
                        enabled = !descargando,
                        onClick = { ActualizacionManager.descartar(context) },
                    ) { Text("Más tarde") }
                }
            },
            icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
            title = {
                Text(
                    if (v.obligatoria) "Actualización necesaria" else "Hay una versión nueva",
                    style = GeoDesignSystem.Typography.tituloDestacado,
                )
            },
            text = {
                Column {
                    Text("Versión ${v.versionName}", style = GeoDesignSystem.Typography.cuerpo)
                    if (v.notas.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(v.notas, style = GeoDesignSystem.Typography.etiqueta)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Instala encima de la que tienes. No la desinstales: " +
                            "se conservan tu sesión y tu historial.",
                        style = GeoDesignSystem.Typography.etiqueta,
                    )
                    if (descargando) {
                        Spacer(Modifier.height(14.dp))
                        LinearProgressIndicator(
                            progress = { progreso / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = c.primario,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Descargando $progreso%", style = GeoDesignSystem.Typography.etiqueta)
                    }
                    // The error is hidden while a download runs, so a retry does not keep showing
                    // the previous failure.
                    if (errorDescarga != null && !descargando) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "No se pudo descargar: $errorDescarga",
                            color = c.alertaPeligro,
                            style = GeoDesignSystem.Typography.etiqueta,
                        )
                    }
                    // The permission notice appears only when not downloading, because a download
                    // implies the permission was already granted.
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
            // This banner and the next one use opposite `visible` values, so only one stays on
            // screen. During a switch both can show briefly, since the exit (up to 220 ms)
            // overlaps the enter (320 ms).
            AnimatedVisibility(
                visible = !estaConectado,
                enter = fadeIn(animationSpec = tween(durationMillis = 320)) + expandVertically(
                    animationSpec = tween(durationMillis = 320),
                ),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)) + shrinkVertically(
                    animationSpec = tween(durationMillis = 220),
                ),
            ) { BannerDesconectado(onToggleOnOff = alternarConexion) }

            AnimatedVisibility(
                visible = estaConectado,
                enter = fadeIn(animationSpec = tween(durationMillis = 320)) + expandVertically(
                    animationSpec = tween(durationMillis = 320),
                ),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)) + shrinkVertically(
                    animationSpec = tween(durationMillis = 220),
                ),
            ) {
                // The banner receives `segundosConectado`, which HomeScreen resets to 0 whenever
                // the connection is lost.
                BannerConectado(
                    segundos      = segundosConectado,
                    conectado     = estaConectado,
                    disponible    = disponible,
                    onToggleOnOff = alternarConexion,
                    onToggleButton= alternarDisponible,
                )
            }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        }
    }
    // Se ejecuta al salir de la pantalla.
    DisposableEffect(Unit) {
        // The disconnected sound plays whenever HomeScreen leaves composition, including on a tab
        // switch.
        onDispose { SonidoEstado.desconectado(context) }
    }

}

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
            // Keyed on the formatted string, so an equal total does not animate. The new value
            // fades and slides up from a third of its height while the old one leaves upward by a
            // quarter.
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

@Composable
private fun BannerConectado(
    segundos: Int,
    conectado: Boolean,
    disponible: Boolean,
    onToggleOnOff: () -> Unit,
    onToggleButton: () -> Unit,
) {
    val c = GeoDesignSystem.Colors
    // The retrying state means not connected while the counter is still above zero. Connected
    // always takes precedence.
    val esReintentando = !conectado && segundos > 0
    val pulse = rememberInfiniteTransition(label = "dotPulseHome")
    // The dot's alpha swings between 0.45 and 1.0, taking 850 ms each way.
    val glow by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dotGlowHome",
    )
    // Color priority is connected first, then retrying, then disconnected.
    val colorAcento = when {
        conectado   -> c.primario
        esReintentando -> c.advertencia
        else        -> c.alertaPeligro
    }
    // The label follows the same priority as the color.
    val textoEstado = when {
        conectado      -> "CONECTADO"
        esReintentando -> "REINTENTANDO"
        else           -> "DESCONECTADO"
    }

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

            // Only the availability label cross-fades. The status row around it stays in place.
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

        // While retrying, the timer is replaced by an indeterminate bar.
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
                // The time uses the accent color, so it follows the connection state.
                Text(
                    text = formatearTiempoConectado(segundos),
                    color = colorAcento,
                    style = GeoDesignSystem.Typography.cifraGrande.copy(
                        fontSize = GeoDesignSystem.Typography.tamano.promedio,
                    ),
                )
            }
        }

         }
}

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

@Composable
fun BottomNavBar(
    navController: NavController,
    rutaActual: String
) {
    val c = GeoDesignSystem.Colors
    BottomAppBar(
        containerColor = c.navegacionFondo,
        tonalElevation = 0.dp
    ) {
        NavigationBarItem(
            icon  = { Icon(Icons.Default.Home, null, modifier = Modifier.size(GeoDesignSystem.Iconos.navegacion)) },
            label = {
                Text(
                    "Inicio",
                    style = GeoDesignSystem.Typography.etiqueta.copy(fontSize = GeoDesignSystem.Typography.tamano.muyChico)
                )
            },
            selected = rutaActual == "home",
            onClick  = { if (rutaActual != "home") navController.navigate("home") },
            colors   = NavigationBarItemDefaults.colors(
                selectedIconColor   = GeoDesignSystem.Colors.primario,
                selectedTextColor   = GeoDesignSystem.Colors.primario,
                unselectedIconColor = GeoDesignSystem.Colors.textoSecundario,
                unselectedTextColor = GeoDesignSystem.Colors.textoSecundario,
                indicatorColor      = GeoDesignSystem.Colors.navegacionPildora,
            )
        )
        NavigationBarItem(
            icon  = { Icon(Icons.Default.DateRange, null, modifier = Modifier.size(GeoDesignSystem.Iconos.navegacion)) },
            label = {
                Text(
                    "Historial",
                    style = GeoDesignSystem.Typography.etiqueta.copy(fontSize = GeoDesignSystem.Typography.tamano.muyChico)
                )
            },
            selected  = rutaActual == "historial",
            onClick   = { if (rutaActual != "historial") navController.navigate("historial") },
            colors    = NavigationBarItemDefaults.colors(
                selectedIconColor   = GeoDesignSystem.Colors.primario,
                selectedTextColor   = GeoDesignSystem.Colors.primario,
                unselectedIconColor = GeoDesignSystem.Colors.textoSecundario,
                unselectedTextColor = GeoDesignSystem.Colors.textoSecundario,
                indicatorColor      = GeoDesignSystem.Colors.navegacionPildora,
            )
        )
        NavigationBarItem(
            icon  = { Icon(Icons.Default.Person, null, modifier = Modifier.size(GeoDesignSystem.Iconos.navegacion)) },
            label = {
                Text(
                    "Mi cuenta",
                    style = GeoDesignSystem.Typography.etiqueta.copy(fontSize = GeoDesignSystem.Typography.tamano.muyChico)
                )
            },
            selected  = rutaActual == "cuenta",
            onClick   = { if (rutaActual != "cuenta") navController.navigate("cuenta") },
            colors    = NavigationBarItemDefaults.colors(
                selectedIconColor   = GeoDesignSystem.Colors.primario,
                selectedTextColor   = GeoDesignSystem.Colors.primario,
                unselectedIconColor = GeoDesignSystem.Colors.textoSecundario,
                unselectedTextColor = GeoDesignSystem.Colors.textoSecundario,
                indicatorColor      = GeoDesignSystem.Colors.navegacionPildora,
            )
        )
    }
}

data class EstadoRequest(val disponible: Boolean, val conectado: Boolean)


/**
 * Below one hour the format is mm:ss; from one hour on it is h:mm:ss. For example, 59 gives
 * "00:59", 3599 gives "59:59", and 3661 gives "1:01:01".
 */
private fun formatearTiempoConectado(segundos: Int): String = if (segundos < 3600) {
    "%02d:%02d".format(segundos / 60, segundos % 60)
} else {
    "%d:%02d:%02d".format(segundos / 3600, (segundos % 3600) / 60, segundos % 60)
}
