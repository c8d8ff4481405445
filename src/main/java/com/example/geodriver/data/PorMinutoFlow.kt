/*
 * Maps each Preferences snapshot from the source to its KEY_POR_MINUTO string, wrapping the
 * downstream collector in a new PorMinutoFlowCollector on every collect call.
 */
package com.example.geodriver.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PorMinutoFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(PorMinutoFlowCollector(collector))
    }
}
