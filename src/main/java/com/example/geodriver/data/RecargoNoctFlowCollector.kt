/*
 * Emits the KEY_RECARGO_NOCT value of each Preferences snapshot to the wrapped collector, or "500"
 * when that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecargoNoctFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_RECARGO_NOCT] ?: "500")
    }
}
