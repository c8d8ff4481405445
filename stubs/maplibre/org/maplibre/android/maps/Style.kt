// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style(val uri: String?) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
    class Builder {
        var uri: String? = null
            private set
        fun fromUri(uri: String): Builder { this.uri = uri; return this }
    }

    private val imagenes = LinkedHashMap<String, Bitmap>()
    private val fuentes = LinkedHashMap<String, Source>()
    private val capas = LinkedHashMap<String, Layer>()
    val sources: List<Source> get() = fuentes.values.toList()
    val layers: List<Layer> get() = capas.values.toList()

    fun getImage(name: String): Bitmap? = imagenes[name]
    fun addImage(name: String, bitmap: Bitmap) { imagenes[name] = bitmap }
    /** Like the SDK, a second source or layer with an id already in the style fails. */
    fun addSource(source: Source) { require(fuentes.putIfAbsent(source.id, source) == null) { "Source ${source.id} already exists" } }
    fun addLayer(layer: Layer) { require(capas.putIfAbsent(layer.id, layer) == null) { "Layer ${layer.id} already exists" } }
    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = fuentes[id] as T?
    fun getLayer(id: String): Layer? = capas[id]
}
