package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DistanceCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is unchecked; anything other than Preferences throws ClassCastException here.
        val prefs = value as Preferences
        // An unset key falls back to the string "3.5", not a number.
        val result = prefs[DriverPreferences.KEY_RADAR_DISTANCIA] ?: "3.5"
        downstream.emit(result)
    }
}
