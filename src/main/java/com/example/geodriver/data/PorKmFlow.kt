/*
 * Maps each Preferences snapshot from the source to its KEY_POR_KM string, wrapping the downstream
 * collector in a new PorKmFlowCollector on every collect call.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PorKmFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(PorKmFlowCollector(collector))
    }
}
