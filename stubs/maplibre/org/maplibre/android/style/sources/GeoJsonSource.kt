// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.GeoJson

abstract class Source(val id: String)

/** Keeps the GeoJSON it was last given (a Feature, FeatureCollection or Geometry). */
class GeoJsonSource(id: String, geoJson: GeoJson? = null) : Source(id) {
    var geoJson: GeoJson? = geoJson
        @JvmName("geoJsonProp") set
    fun setGeoJson(geoJson: GeoJson) { this.geoJson = geoJson }
}
