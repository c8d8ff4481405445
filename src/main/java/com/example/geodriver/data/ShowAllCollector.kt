package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAllCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This cast throws ClassCastException unless upstream emits Preferences.
        val prefs = value as Preferences
        // The flag stays text; an unset key reads as "false", not a Boolean.
        val result = prefs[DriverPreferences.KEY_RADAR_MOSTRAR_TODOS] ?: "false"
        downstream.emit(result)
    }
}
