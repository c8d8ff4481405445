/*
 * Extracts the radar time value as a string from each Preferences snapshot, defaulting to "10"
 * when the key is missing, and emits it downstream.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TimeCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[DriverPreferences.KEY_RADAR_TIEMPO] ?: "10"
        downstream.emit(result)
    }
}
