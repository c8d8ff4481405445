/*
 * Emits the KEY_POR_MINUTO value of each Preferences snapshot to the wrapped collector, or "165"
 * when that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PorMinutoFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_POR_MINUTO] ?: "165")
    }
}
