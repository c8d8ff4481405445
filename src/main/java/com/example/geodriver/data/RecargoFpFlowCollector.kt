/*
 * Emits the KEY_RECARGO_FP value of each Preferences snapshot to the wrapped collector, or "4000"
 * when that key is absent.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecargoFpFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_RECARGO_FP] ?: "4000")
    }
}
