package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TimeCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This cast throws ClassCastException unless upstream emits Preferences.
        val prefs = value as Preferences
        // An unset key reads as "10", still as text.
        val result = prefs[DriverPreferences.KEY_RADAR_TIEMPO] ?: "10"
        downstream.emit(result)
    }
}
