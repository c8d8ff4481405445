/*
 * Emits true only when KEY_TELEFONO and KEY_PASSWORD are both present and non-empty. For example,
 * a stored phone with an empty or missing password emits false.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences

class HasCredentialsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val telefono = value[DriverPreferences.KEY_TELEFONO]
        val password = value[DriverPreferences.KEY_PASSWORD]
        collector.emit(!telefono.isNullOrEmpty() && !password.isNullOrEmpty())
    }
}
