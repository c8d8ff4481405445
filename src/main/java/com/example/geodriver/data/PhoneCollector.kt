package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PhoneCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This cast throws ClassCastException unless upstream emits Preferences.
        val prefs = value as Preferences
        // An unset phone yields an empty string, never null.
        val result = prefs[DriverPreferences.KEY_TELEFONO] ?: ""
        downstream.emit(result)
    }
}
