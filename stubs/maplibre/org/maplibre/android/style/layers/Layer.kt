// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android.style.layers

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)

abstract class Layer(val id: String) {
    /** The properties set by withProperties or setProperties, by name. */
    val properties = LinkedHashMap<String, Any?>()
    fun setProperties(vararg values: PropertyValue<*>) { values.forEach { properties[it.name] = it.value } }
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer { setProperties(*values); return this }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer { setProperties(*values); return this }
}

object PropertyFactory {
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconSize(value: Float) = PropertyValue("icon-size", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    @JvmStatic fun iconRotate(value: Float) = PropertyValue("icon-rotate", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}
