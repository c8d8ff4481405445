/*
 * Turns a Preferences flow into a String flow; each collect wraps the downstream collector in a
 * new RolFlowCollector for the mapping.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class RolFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(RolFlowCollector(collector))
    }
}
