/*
 * Collecting subscribes to dataStore.data and passes each snapshot through DistanceCollector, so
 * values come from the radar distance key, defaulting to "3.5".
 */
package com.example.geodriver.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

val Context.distanceSourceFlow: Flow<String>
    get() = object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            dataStore.data.collect(DistanceCollector(collector))
        }
    }
