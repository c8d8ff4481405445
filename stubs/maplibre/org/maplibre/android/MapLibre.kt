// Plain stand-in for the MapLibre Android SDK's renderer (which cannot load under Robolectric: its native
// library has no build for this JVM). Only the members the app calls; it keeps what the code sets so a test can read it.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instancia = MapLibre()
        @JvmStatic fun getInstance(context: Context): MapLibre = instancia
    }
}
