/*
 * Turns a Preferences flow into a Boolean flow; each collect hands every snapshot to a new
 * HasCredentialsFlowCollector for the credentials check.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class HasCredentialsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(HasCredentialsFlowCollector(collector))
    }
}
