/*
 * Shows the driver's map in two modes. With an active service it routes to that service and offers
 * take, chat, cancel and start actions. Without one it offers a neighbourhood search and routes
 * from the last fix to the chosen place. MapaScreen keeps its state in remembered holders and
 * passes them to route coroutines and click builders through small accessor functions.
 * LaunchedEffect keys on the map, the service and the destination restart route work. Drawing uses
 * one GeoJSON source and layer per id, created on first use and updated in place afterwards.
 */
package com.example.geodriver.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.example.geodriver.R
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.ClienteEnCurso
import com.example.geodriver.core.EstadoServicio
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.RoutingService
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SolicitudesSync
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.data.Barrio
import com.example.geodriver.data.BarriosData
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.theme.GeoBotonCircular
import com.example.geodriver.ui.theme.GeoBotonExito
import com.example.geodriver.ui.theme.GeoBotonPeligro
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.esPantallaAnchaGeo
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Branches on the active service: with one it shows the service panel and routes to it; without
 * one it shows the search field and, once a destination is picked, the route panel.
 */
@Composable
fun MapaScreen(navController: NavController) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    val mapViewState = remember { mutableStateOf<MapView?>(null) }
    val maplibreMapState = remember { mutableStateOf<MapLibreMap?>(null) }
    // Seeded once from the last fix GeoLocationManager holds. When no fix is known it is null, so
    // the map opens without centering and no car is drawn.
    val ubicacionActualState = remember { mutableStateOf(GeoLocationManager.ultimaUbicacion?.let { LatLng(it.latitude, it.longitude) }) }
    // With no fix this starts at 0, so the car arrow points at 0 degrees until a newer value is
    // written, as onRecentrar does.
    val bearingActualState = remember { mutableDoubleStateOf((GeoLocationManager.ultimaUbicacion?.bearing ?: 0f).toDouble()) }
    // El servicio del mapa; si no hay, el que está en curso (burbuja o "Iniciar" del apartado).
    val servicioGlobal = MapaGlobalState.servicioActivo.collectAsState()
    // remember without keys builds this once. When both values are set, for example map service
    // #12 and in-course service #9, the panel shows #12.
    val servicioActivoState = remember { derivedStateOf { servicioGlobal.value ?: ServicioEnCursoManager.servicioEnCurso.value } }
    // Route to the active service; this holder is handed to MapaScreenRutaCoroutine, and the panel
    // reads it.
    val rutaOSRMState = remember { mutableStateOf<RoutingService.RutaOSRM?>(null) }
    val cargandoState = remember { mutableStateOf(false) }
    // Panel size in pixels. The onSizeChanged handlers below always zero one of the two, so only
    // the side the panel occupies is reserved when the route is fitted.
    val anchoPanelPxState = remember { mutableIntStateOf(0) }
    val altoPanelPxState = remember { mutableIntStateOf(0) }
    // Mapa libre: búsqueda de destino y su ruta.
    val buscadorAbiertoState = remember { mutableStateOf(false) }
    val textoBusquedaState = remember { mutableStateOf("") }
    val destinoBusquedaState = remember { mutableStateOf<Barrio?>(null) }
    val rutaBusquedaState = remember { mutableStateOf<RoutingService.RutaOSRM?>(null) }
    // True while the search route is being computed; the route panel then shows "Calculando
    // ruta…".
    val recalculandoState = remember { mutableStateOf(false) }

    // MapView needs the host's lifecycle events forwarded. The observer acts only once the
    // AndroidView factory has stored the view, so earlier events are dropped. Keying on
    // lifecycleOwner gives a new owner a new observer.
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
        // As the last expression of the lambda, its result is the dispose result of this effect.
        LifecycleObserverEffect(lifecycleOwner, observer)
    }
    // Likewise, the result of OverlayRefreshEffect is this effect's dispose result.
    DisposableEffect(Unit) { OverlayRefreshEffect(context) }
    // Forgotten before the effect above, so the overlay is refreshed with the service already
    // cleared. The map replaced by another map entry (the NavHost opening "mapa" again) keeps it.
    DisposableEffect(Unit) {
        onDispose { if (PantallaActual.ruta.value != "mapa") MapaGlobalState.setServicio(null) }
    }

    // These are read during composition, so the LaunchedEffect keys below change when the map
    // becomes ready, the service changes or a destination is picked.
    val mapa = maplibreMap(maplibreMapState)
    val servicio = servicioActivo(servicioActivoState)
    val destino = destinoBusquedaState.value
    // Each call sets the loading flag, then builds a fresh route block from the current holders.
    // mapa!! holds because every caller checks mapa != null first.
    val rutaCoroutine = {
        setCargando(cargandoState, true)
        MapaScreenRutaCoroutine(mapa!!, ubicacionActualState, servicioActivoState, rutaOSRMState, bearingActualState,
            anchoPanelPxState, altoPanelPxState, cargandoState)
    }
    // A new key, such as the map arriving after its style loads or a different service, cancels
    // the running route block and starts a new one.
    LaunchedEffect(mapa, servicio) {
        if (mapa != null && servicio != null) rutaCoroutine()(this)
    }
    // The location is read when the effect starts. With no fix yet nothing is computed, and the
    // effect only runs again when mapa or destino change.
    LaunchedEffect(mapa, destino) {
        val loc = GeoLocationManager.ultimaUbicacion
        if (mapa != null && destino != null && loc != null) {
            // Set before the block runs, so the panel shows loading at once.
            setRecalculandoRuta(recalculandoState, true)
            MapaScreenRutaBusquedaCoroutine(loc, destino, mapa, rutaBusquedaState, recalculandoState)(this)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(GeoDesignSystem.Colors.mapaFondo)) {
        // The factory runs once. The style loads asynchronously, and maplibreMapState is set only
        // inside the style callback, so effects keyed on mapa never see a map without a style.
        AndroidView(
            factory = { ctx ->
                val mapView = MapView(ctx)
                mapView.getMapAsync { map ->
                    map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/positron")) {
                        map.uiSettings.isAttributionEnabled = false
                        map.uiSettings.isLogoEnabled = false
                        ubicacionActual(ubicacionActualState)?.let { u ->
                            map.cameraPosition = CameraPosition.Builder()
                                .target(org.maplibre.android.geometry.LatLng(u.latitude, u.longitude))
                                .zoom(15.0)
                                .build()
                            // The first draw only places the car at the known fix; no route or
                            // service is drawn yet.
                            dibujarRuta(map, null, u, null, bearingActual(bearingActualState))
                        }
                        maplibreMapState.value = map
                    }
                }
                mapViewState.value = mapView
                mapView
            },
            modifier = Modifier.fillMaxSize()
        )

        // A wide screen keeps the panel on the right, so the route is fitted clear of its width;
        // otherwise it sits at the bottom and its height counts.
        val lateral = esPantallaAnchaGeo()
        // A side panel is 380 dp wide and reserves its width; a bottom panel spans the screen and
        // reserves its height. Switching layouts zeroes the other size, so only one side stays
        // reserved.
        val modPanel = if (lateral) {
            Modifier.align(Alignment.CenterEnd).width(380.dp).padding(GeoDesignSystem.Spacing.estandar)
                .onSizeChanged { anchoPanelPxState.intValue = it.width; altoPanelPxState.intValue = 0 }
        } else {
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(GeoDesignSystem.Spacing.estandar)
                .onSizeChanged { altoPanelPxState.intValue = it.height; anchoPanelPxState.intValue = 0 }
        }

        if (servicio != null) {
            // enCurso compares order numbers. With no service in course the comparison is false,
            // so only "Tomar servicio" shows. Cancelling clears the taximeter, the client and the
            // service in course, marks the driver available, notifies this app's receivers and
            // leaves the map.
            MapaScreenPanelServicio(
                servicioPendiente = servicio,
                ruta = rutaOSRM(rutaOSRMState),
                cargando = cargandoState.value,
                // A request not taken yet is taken first, as its card does; the rest is for the
                // service in course.
                enCurso = ServicioEnCursoManager.servicioEnCurso.value?.numeroOrden == servicio.numeroOrden,
                onTomar = { FloatingServiceQueue.tomarServicioInterno(context, servicio) },
                onChat = { ContactoCliente.abrirChat(context, servicio) },
                onCancelar = {
                    // Released on the backend when the request came from it, outside the screen's
                    // scope so that leaving the map does not stop it; the driver is available again.
                    if (servicio.solicitudId > 0L) CoroutineScope(Dispatchers.IO).launch {
                        // The driver id is read from TokenManager when the cancel happens. The
                        // launch runs on an IO scope that is not tied to the composition.
                        SolicitudesSync.soltar(servicio.solicitudId, TokenManager.conductorId(context))
                    }
                    TaximetroEngine.registrarResultadoServicio(servicio.barrio, EstadoServicio.CANCELADO)
                    TaximetroEngine.registrarServicioTomado(null, null)
                    ClienteEnCurso.terminar()
                    ServicioEnCursoManager.limpiar()
                    MessageProcessor.disponible = true
                    context.sendBroadcast(Intent("com.example.geodriver.ESTADO_CAMBIO").setPackage(context.packageName))
                    navController.popBackStack()
                },
                onInicio = { tarifaFija ->
                    ServicioEnCursoManager.marcarPasajeroABordo()
                    TaximetroEngine.iniciarCarrera(servicio.barrio, tarifaFija)
                    navController.navigate("taximetro")
                },
                onRecentrar = {
                    GeoLocationManager.ultimaUbicacion?.let {
                        // These two update only when a fix exists; the route relaunch below runs
                        // even without one, using the position already held.
                        ubicacionActualState.value = LatLng(it.latitude, it.longitude)
                        bearingActualState.doubleValue = it.bearing.toDouble()
                    }
                    if (mapa != null) scope.launch(block = rutaCoroutine())
                },
                onCerrar = { navController.popBackStack() },
                modifier = modPanel
            )
        } else {
            // Free mode: the search column sits at the top, below the status bar.
            Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(GeoDesignSystem.Spacing.estandar)) {
                // Each keystroke stores the text and opens the list only for non-blank text, so
                // clearing the field closes it.
                OutlinedTextField(
                    value = textoBusquedaState.value,
                    onValueChange = {
                        setTextoBusqueda(textoBusquedaState, it)
                        setBuscadorAbierto(buscadorAbiertoState, it.isNotBlank())
                    },
                    placeholder = CampoBusquedaMapa.texto,
                    leadingIcon = CampoBusquedaMapa.icono,
                    singleLine = true,
                    shape = GeoDesignSystem.Shapes.boton,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
                        unfocusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                if (buscadorAbiertoState.value) {
                    // Trimming keeps surrounding spaces from blocking matches. For example, "  san
                    // " becomes "san" and matches any name containing it, ignoring case. The list
                    // only opens for non-blank text, so texto is never empty here.
                    val texto = textoBusquedaState.value.trim()
                    // Indexed, since names repeat in BarriosData: the index in the list is the key.
                    val resultados = remember(texto) {
                        // Keyed on the trimmed text, so the scan over every neighbourhood runs
                        // again only when that text changes.
                        BarriosData.barrios.withIndex().filter { it.value.nombre.contains(texto, ignoreCase = true) }
                    }
                    // Capped at 280 dp; longer result lists scroll inside it.
                    LazyColumn(
                        Modifier.fillMaxWidth().heightIn(max = 280.dp).clip(GeoDesignSystem.Shapes.boton)
                            .background(GeoDesignSystem.Colors.superficieTarjeta)
                    ) {
                        // The key lambda takes each IndexedValue's position in the original list,
                        // so two entries with the same name still get distinct keys.
                        items(
                            resultados.size,
                            MapaScreenItemKey({ it.index }, resultados),
                            MapaScreenItemContentType(MapaScreenDefaultContentType, resultados)
                        ) { i ->
                            val barrio = resultados[i].value
                            // Each row shows "name · zone". The lambda that
                            // MapaScreenBuscadorSeleccion returns for that neighbourhood and the
                            // holders is the click handler.
                            Text(
                                "${barrio.nombre} · ${barrio.zona}",
                                color = GeoDesignSystem.Colors.textoPrincipal,
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(onClick = MapaScreenBuscadorSeleccion(barrio, maplibreMapState, destinoBusquedaState,
                                        rutaBusquedaState, buscadorAbiertoState, textoBusquedaState))
                                    .padding(GeoDesignSystem.Spacing.medio)
                            )
                        }
                    }
                }
            }
            // Dismissing clears the destination and its route, then empties the two search sources
            // so the marker and line disappear. The null destination also restarts the effect
            // keyed on destino, which then computes nothing.
            if (destino != null) {
                MapaScreenPanelRuta(
                    barrio = destino,
                    ruta = rutaBusquedaState.value,
                    recalculando = recalculandoState.value,
                    onDismiss = {
                        setDestinoBusqueda(destinoBusquedaState, null)
                        setRutaBusqueda(rutaBusquedaState, null)
                        mapa?.let { borrarBusqueda(it) }
                    },
                    modifier = modPanel
                )
            }
        }
    }
}

// ── Panels ───────────────────────────────────────────────────────────────────

/** Dark instrument panel: label, name, route length and time, close; the actions go below. */
@Composable
private fun PanelMapa(
    modifier: Modifier,
    etiqueta: String,
    nombre: String,
    ruta: RoutingService.RutaOSRM?,
    cargando: Boolean,
    onCerrar: () -> Unit,
    acciones: @Composable ColumnScope.() -> Unit = {}
) {
    // clip comes before background so the colour takes the rounded panel shape; padding comes
    // after so the content is inset inside the coloured area.
    Column(
        modifier.clip(GeoDesignSystem.Shapes.panel).background(InstrumentoMapa.fondo).padding(GeoDesignSystem.Spacing.estandar),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico)
    ) {
        Row {
            Column(Modifier.weight(1f)) {
                Text(etiqueta, color = InstrumentoMapa.textoTenue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(nombre, color = InstrumentoMapa.texto, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // Loading wins; otherwise the line shows distance · time, or "Sin ruta" when no
                // route is held and nothing is loading.
                Text(
                    if (cargando) "Calculando ruta…"
                    else ruta?.let { "${RoutingService.formatearDistancia(it.distanciaMetros)} · ${RoutingService.formatearTiempo(it.tiempoSegundos)}" }
                        ?: "Sin ruta",
                    color = InstrumentoMapa.texto,
                    fontSize = 15.sp
                )
            }
            IconButton(onClick = onCerrar) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = InstrumentoMapa.textoTenue)
            }
        }
        // The actions are laid out below the header in the same column, with the same spacing.
        acciones()
    }
}

@Composable
private fun MapaScreenPanelServicio(
    servicioPendiente: ServicioPendiente,
    ruta: RoutingService.RutaOSRM?,
    cargando: Boolean,
    enCurso: Boolean,
    onTomar: () -> Unit,
    onChat: () -> Unit,
    onCancelar: () -> Unit,
    onInicio: (Double?) -> Unit,
    onRecentrar: () -> Unit,
    onCerrar: () -> Unit,
    modifier: Modifier,
) {
    // The label carries the order number; the close icon calls onCerrar.
    PanelMapa(modifier, "SERVICIO #${servicioPendiente.numeroOrden}", servicioPendiente.barrio, ruta, cargando, onCerrar) {
        Row(horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico), verticalAlignment = Alignment.CenterVertically) {
            GeoBotonCircular(Icons.Default.MyLocation, "Recentrar", onRecentrar)
            // A service in course gets chat and cancel; any other gets only the take button.
            if (enCurso) {
                IconButton(onClick = onChat) {
                    Icon(painterResource(R.drawable.ic_geo_chat), contentDescription = "Chat con el cliente", tint = Color.Unspecified)
                }
                GeoBotonPeligro("Cancelar", onCancelar, Modifier.weight(1f))
            } else GeoBotonExito("Tomar servicio", onTomar, Modifier.weight(1f))
        }
        // With fixed fares declared, each zone starts the taximeter at its own flat fare.
        if (enCurso) {
            // With no zones a single Iniciar passes null, so no flat fare is given. Otherwise each
            // zone gets its own button passing its value as a Double; for example, two zones give
            // two Iniciar buttons.
            if (servicioPendiente.zonasDisponibles.isEmpty()) {
                GeoBotonExito("Iniciar", { onInicio(null) }, Modifier.fillMaxWidth())
            } else servicioPendiente.zonasDisponibles.forEach { (zona, valor) ->
                GeoBotonExito("Iniciar · $zona ${TaximetroEngine.formatearValor(valor.toDouble())}", { onInicio(valor.toDouble()) }, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun MapaScreenPanelRuta(
    barrio: Barrio,
    ruta: RoutingService.RutaOSRM?,
    recalculando: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Reuses the panel with the zone uppercased in the label and recalculando as the loading flag;
    // it has no actions, so only the close icon acts.
    PanelMapa(modifier, "DESTINO · ${barrio.zona.uppercase()}", barrio.nombre, ruta, recalculando, onDismiss)
}

// ── State accessors the pieces use ───────────────────────────────────────────

internal fun maplibreMap(state: MutableState<MapLibreMap?>): MapLibreMap? = state.value
/**
 * Each accessor only reads or writes the value of the one holder it is given; a write recomposes
 * any composable that read that holder.
 */
internal fun setDestinoBusqueda(state: MutableState<Barrio?>, value: Barrio?) { state.value = value }
internal fun setRutaBusqueda(state: MutableState<RoutingService.RutaOSRM?>, value: RoutingService.RutaOSRM?) { state.value = value }
internal fun setBuscadorAbierto(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTextoBusqueda(state: MutableState<String>, value: String) { state.value = value }
internal fun setRecalculandoRuta(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun ubicacionActual(state: MutableState<LatLng?>): LatLng? = state.value
internal fun servicioActivo(state: State<ServicioPendiente?>): ServicioPendiente? = state.value
internal fun rutaOSRM(state: MutableState<RoutingService.RutaOSRM?>): RoutingService.RutaOSRM? = state.value
internal fun setRutaOSRM(state: MutableState<RoutingService.RutaOSRM?>, value: RoutingService.RutaOSRM?) { state.value = value }
internal fun bearingActual(state: MutableDoubleState): Double = state.doubleValue
internal fun anchoPanelPx(state: MutableIntState): Int = state.intValue
internal fun altoPanelPx(state: MutableIntState): Int = state.intValue
internal fun setCargando(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ── Drawing on the map ───────────────────────────────────────────────────────

private fun crearBitmapPunto(color: String): Bitmap {
    // The bitmap is 40×40 px, with a filled circle of radius 15 at its centre and a white 4 px
    // stroke on the same radius. The ring spans radius 13 to 17, inside the 20 px half-size.
    val bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // Color.parseColor throws IllegalArgumentException on a string it cannot parse; every caller
    // passes a "#RRGGBB" literal.
    canvas.drawCircle(20f, 20f, 15f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = android.graphics.Color.parseColor(color) })
    canvas.drawCircle(20f, 20f, 15f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    })
    return bmp
}

/** Reusing the source moves its feature; the first call adds the source and its layer. */
private fun ponerEnMapa(style: Style, id: String, feature: Feature, capa: () -> Layer) {
    // Ids follow "<id>-source" and "<id>-layer". Only the source is looked up, and the layer
    // builder runs only when the source is new. For example, the first "destino" call adds both,
    // and later calls only move the point.
    val fuente = style.getSourceAs<GeoJsonSource>("$id-source")
    if (fuente != null) {
        fuente.setGeoJson(feature)
    } else {
        style.addSource(GeoJsonSource("$id-source", feature))
        style.addLayer(capa())
    }
}

private fun ponerPunto(style: Style, id: String, lat: Double, lng: Double, color: String) {
    // The bitmap is made only on the first call for an id, so a later call with another colour
    // keeps the first image.
    if (style.getImage(id) == null) style.addImage(id, crearBitmapPunto(color))
    // GeoJSON points take longitude first, hence lng before lat.
    ponerEnMapa(style, id, Feature.fromGeometry(Point.fromLngLat(lng, lat))) {
        SymbolLayer("$id-layer", "$id-source")
            .withProperties(PropertyFactory.iconImage(id), PropertyFactory.iconAllowOverlap(true))
    }
}

/** Route points are (lat, lon) pairs, as RoutingService stores them. */
private fun ponerLinea(style: Style, id: String, coordenadas: List<Pair<Double, Double>>, color: String) {
    // Point.fromLngLat takes longitude first, so each pair's second value goes before its first.
    ponerEnMapa(style, id, Feature.fromGeometry(LineString.fromLngLats(coordenadas.map { Point.fromLngLat(it.second, it.first) }))) {
        LineLayer("$id-layer", "$id-source")
            .withProperties(PropertyFactory.lineColor(color), PropertyFactory.lineWidth(6f))
    }
}

internal fun dibujarMarcadorBusqueda(map: MapLibreMap, lat: Double, lng: Double) {
    // getStyle runs the callback once the style is loaded, or at once if it already is.
    map.getStyle { ponerPunto(it, "busqueda", lat, lng, "#8FB0D4") }
}

internal fun dibujarRutaBusqueda(map: MapLibreMap, coordenadas: List<Pair<Double, Double>>) {
    // Its id differs from the service route "ruta", so both lines can be on the map at the same
    // time.
    map.getStyle { ponerLinea(it, "ruta-busqueda", coordenadas, "#8FB0D4") }
}

private fun borrarBusqueda(map: MapLibreMap) {
    // Only the features are emptied; sources and layers stay, so the next search takes
    // ponerEnMapa's update path.
    map.getStyle { style ->
        listOf("busqueda", "ruta-busqueda").forEach {
            style.getSourceAs<GeoJsonSource>("$it-source")?.setGeoJson(FeatureCollection.fromFeatures(emptyList<Feature>()))
        }
    }
}

/** Draws what is given: the route, the service's destination and the car turned to its bearing. */
internal fun dibujarRuta(map: MapLibreMap, ruta: RoutingService.RutaOSRM?, ubicacion: LatLng?, servicio: ServicioPendiente?, bearing: Double) {
    // Each part is drawn only when its argument is non-null. A null argument leaves whatever was
    // drawn earlier for that part in place, because nothing is cleared here.
    map.getStyle { style ->
        ruta?.let { ponerLinea(style, "ruta", it.coordenadas, "#02E685") }
        servicio?.let { ponerPunto(style, "destino", it.latDestino, it.lonDestino, "#FF7A85") }
        ubicacion?.let { u ->
            if (style.getImage("flecha-carro") == null) style.addImage("flecha-carro", crearBitmapFlecha())
            ponerEnMapa(style, "carro", Feature.fromGeometry(Point.fromLngLat(u.longitude, u.latitude))) {
                // With "map" rotation alignment the icon's rotation is measured against the map,
                // so the arrow turns with the map rather than with the screen.
                SymbolLayer("carro-layer", "carro-source").withProperties(
                    PropertyFactory.iconImage("flecha-carro"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconRotationAlignment("map")
                )
            }
            // The rotation is set on every call, not only when the layer is created, so each new
            // bearing turns the existing arrow.
            style.getLayer("carro-layer")?.setProperties(PropertyFactory.iconRotate(bearing.toFloat()))
        }
    }
}
