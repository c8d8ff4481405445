/*
 * Maps each Preferences snapshot to its KEY_BANDERAZO value, emitting "2000" when the key is
 * absent, so downstream never receives null.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences

class BanderazoFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_BANDERAZO] ?: "2000")
    }
}
