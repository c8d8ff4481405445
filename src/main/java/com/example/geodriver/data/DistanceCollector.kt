/*
 * Maps each Preferences snapshot to the radar distance string, substituting "3.5" when the key is
 * unset, and forwards it downstream.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DistanceCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[DriverPreferences.KEY_RADAR_DISTANCIA] ?: "3.5"
        downstream.emit(result)
    }
}
