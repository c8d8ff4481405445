/*
 * Emits the KEY_RADAR_MODO value of each Preferences snapshot to the wrapped collector, or
 * "distancia" when that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RadarModoFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_RADAR_MODO] ?: "distancia")
    }
}
