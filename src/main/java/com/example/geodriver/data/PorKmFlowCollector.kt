/*
 * Emits the KEY_POR_KM value of each Preferences snapshot to the wrapped collector, or "1500" when
 * that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PorKmFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_POR_KM] ?: "1500")
    }
}
