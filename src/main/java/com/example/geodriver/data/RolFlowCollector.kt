/*
 * Maps each Preferences snapshot to its KEY_ROL value, emitting "CONDUCTOR" when the key is
 * absent, so downstream never receives null.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences

class RolFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_ROL] ?: "CONDUCTOR")
    }
}
