// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.view.View

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

/** Draws a plain background; getMapAsync calls back at once with the one map this view keeps. */
class MapView(context: Context) : View(context) {
    val map = MapLibreMap()
    init { setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE0)) }
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
