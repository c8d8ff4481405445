/*
 * Exposes the plate preference as a Flow of strings; each collect subscribes to dataStore.data and
 * adapts snapshots via PlateCollector.
 */
package com.example.geodriver.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

val Context.plateFlow: Flow<String>
    get() = object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            dataStore.data.collect(PlateCollector(collector))
        }
    }
