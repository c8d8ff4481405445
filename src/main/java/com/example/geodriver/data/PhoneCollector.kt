/*
 * Forwards the stored phone string from each Preferences snapshot downstream, or "" when the key
 * is absent, so consumers never receive null.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PhoneCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[DriverPreferences.KEY_TELEFONO] ?: ""
        downstream.emit(result)
    }
}
