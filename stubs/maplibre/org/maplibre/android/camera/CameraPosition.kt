// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng): Builder { this.target = target; return this }
        fun zoom(zoom: Double): Builder { this.zoom = zoom; return this }
        fun build() = CameraPosition(target, zoom)
    }
}

/** A bounds fit with its padding in px (left, top, right, bottom); here it only centres the camera on the bounds. */
class CameraUpdate(val bounds: LatLngBounds, val padding: IntArray) {
    fun posicion(actual: CameraPosition) = CameraPosition(bounds.center, actual.zoom)
}

object CameraUpdateFactory {
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) =
        CameraUpdate(bounds, intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom))
}
