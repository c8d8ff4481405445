/*
 * Maps each Preferences snapshot to KEY_PASSWORD, emitting an empty string when it is absent, so
 * downstream cannot tell missing from empty.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences

class PasswordFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[DriverPreferences.KEY_PASSWORD] ?: "")
    }
}
