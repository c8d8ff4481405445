/*
 * Turns each DataStore Preferences snapshot into the stored color string, substituting "" when the
 * key is absent, and forwards it downstream.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ColorCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[DriverPreferences.KEY_COLOR] ?: ""
        downstream.emit(result)
    }
}
