// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate

class UiSettings {
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var allGesturesEnabled = true
        @JvmName("allGesturesEnabledProp") set
    fun setAllGesturesEnabled(enabled: Boolean) { allGesturesEnabled = enabled }
}

class MapLibreMap {
    val uiSettings = UiSettings()
    /** The style set last; its callback runs at once (nothing to load here). */
    var style: Style? = null
        private set
    /** Both the property and setCameraPosition(...) are used by the app, as with the Java SDK. */
    var cameraPosition = CameraPosition(null, 0.0)
        @JvmName("cameraPositionProp") set
    /** The last camera update given to animateCamera, and its duration. */
    var ultimaAnimacion: Pair<CameraUpdate, Int>? = null
        private set

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder.uri)
        style = s
        callback.onStyleLoaded(s)
    }
    fun getStyle(callback: Style.OnStyleLoaded) { style?.let { callback.onStyleLoaded(it) } }
    fun setCameraPosition(position: CameraPosition) { cameraPosition = position }
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        ultimaAnimacion = update to durationMs
        cameraPosition = update.posicion(cameraPosition)
    }
}
