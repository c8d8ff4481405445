package com.example.geodriver.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import java.util.Calendar
import java.util.Locale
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

// ==========================================
// 1. MINI-MAPA INTERACTIVO (CON MARCADOR DE CARRO)
// ==========================================
@Composable
private fun MiniMapaHome(
    modifier: Modifier = Modifier,
    onExpandir: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapViewState = remember { mutableStateOf<MapView?>(null) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Events that arrive before the factory has set the MapView find null and are
                // dropped. ON_CREATE falls to the else branch.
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
        AndroidView(
            factory = { ctx ->
                val mapView = MapView(ctx)
                mapView.getMapAsync { mapLibreMap ->
                    val styleUrl = "https://tiles.openfreemap.org/styles/positron"

                    // The marker needs a loaded style, so it is drawn inside the style callback.
                    mapLibreMap.setStyle(Style.Builder().fromUri(styleUrl)) {
                        mapLibreMap.uiSettings.apply {
                            isAttributionEnabled = false
                            isLogoEnabled = false
                            setAllGesturesEnabled(false) // Cero interacción en el fondo
                        }

                        // With no last known location the camera keeps its default position and no
                        // marker is drawn.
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

        // Drawn after the map so it sits on top and takes every tap, making the whole tile open
        // the full map.
        Box(modifier = Modifier.fillMaxSize().clickable(onClick = onExpandir))

        // Declared after the overlay, so taps on the button reach it first. Both call onExpandir.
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
// 2. HELPERS PARA LA FLECHA EN EL MINI-MAPA
// ==========================================
private fun crearBitmapFlecha(): Bitmap {
    val size = 60
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#02E685")
        style = Paint.Style.FILL
    }
    val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#070C1E")
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeJoin = Paint.Join.ROUND
    }

    // For size 60 this gives a tip at (30,4), wings at (50,52) and (10,52), and a notch at
    // (30,40), pointing up.
    val path = Path().apply {
        moveTo(size / 2f, 4f)
        lineTo(size - 10f, size - 8f)
        lineTo(size / 2f, size - 20f)
        lineTo(10f, size - 8f)
        close()
    }

    // Fill first, then stroke, so the dark outline stays visible on top of the fill.
    canvas.drawPath(path, paint)
    canvas.drawPath(path, paintStroke)
    return bmp
}

private fun dibujarMarcadorMiniMapa(mapLibreMap: MapLibreMap, lat: Double, lng: Double) {
    mapLibreMap.getStyle { style ->
        if (style.getImage("flecha-carro") == null) {
            style.addImage("flecha-carro", crearBitmapFlecha())
        }

        val point = Point.fromLngLat(lng, lat)
        val feature = Feature.fromGeometry(point)

        // Reusing the source means repeated calls move the marker. A second source or layer with
        // the same id would fail to be added.
        val existingSource = style.getSourceAs<GeoJsonSource>("mini-carro-source")
        if (existingSource != null) {
            existingSource.setGeoJson(feature)
        } else {
            val source = GeoJsonSource("mini-carro-source", feature)
            style.addSource(source)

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
    // For example, 3725 s gives 1h 02m (the seconds are dropped), and 125 s gives 02m 05s.
    val h = segundosTotales / 3600
    val m = (segundosTotales % 3600) / 60
    val s = segundosTotales % 60
    return if (h > 0) String.format(Locale.getDefault(), "%dh %02dm", h, m) else String.format(Locale.getDefault(), "%02dm %02ds", m, s)
}

private fun obtenerSaludo(): String {
    // Uses the device's default time zone. Hours 19 to 4 all fall to the night greeting.
    return when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "¡BUENOS DÍAS!"
        in 12..18 -> "¡BUENAS TARDES!"
        else -> "¡BUENAS NOCHES!"
    }
}
