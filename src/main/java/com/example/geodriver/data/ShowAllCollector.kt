/*
 * Forwards the show-all radar flag as text rather than a Boolean; an unset key yields the string
 * "false" instead of null.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAllCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[DriverPreferences.KEY_RADAR_MOSTRAR_TODOS] ?: "false"
        downstream.emit(result)
    }
}
