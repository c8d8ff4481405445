/*
 * Tracks whether the app is in the foreground, setting it at once but clearing it only after a 500
 * ms main-thread delay, which a later foreground call cancels.
 */
package com.example.geodriver.core

import android.os.Handler
import android.os.Looper

object AppStateManager {
    var estaEnForeground = false
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var pendienteBackground: Runnable? = null

    fun appEnForeground() {
        pendienteBackground?.let { handler.removeCallbacks(it) }
        pendienteBackground = null
        estaEnForeground = true
    }

    fun appEnBackground() {
        // Drops any earlier pending runnable, so only the latest background request can clear the
        // flag.
        pendienteBackground?.let { handler.removeCallbacks(it) }
        pendienteBackground = Runnable { estaEnForeground = false }
        handler.postDelayed(pendienteBackground!!, 500)
    }
}
