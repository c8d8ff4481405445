/*
 * Emits the KEY_NOMBRE value of each Preferences snapshot to the wrapped collector, or an empty
 * string when that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NombreFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_NOMBRE] ?: "")
    }
}
