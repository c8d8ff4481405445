package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PlateCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This cast throws ClassCastException unless upstream emits Preferences.
        val prefs = value as Preferences
        // A missing plate becomes an empty string, so downstream never sees null.
        val result = prefs[DriverPreferences.KEY_PLACA] ?: ""
        downstream.emit(result)
    }
}
