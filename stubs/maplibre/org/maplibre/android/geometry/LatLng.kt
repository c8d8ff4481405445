// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val puntos = ArrayList<LatLng>()
        fun include(point: LatLng): Builder { puntos.add(point); return this }
        /** Like the SDK, building from fewer than two points fails. */
        fun build(): LatLngBounds {
            require(puntos.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(puntos.minOf { it.latitude }, puntos.minOf { it.longitude }, puntos.maxOf { it.latitude }, puntos.maxOf { it.longitude })
        }
    }
}
