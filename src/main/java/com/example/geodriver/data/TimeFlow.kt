/*
 * Collecting subscribes to dataStore.data and, for the current preferences and every later update,
 * emits the radar time string produced by TimeCollector.
 */
package com.example.geodriver.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Tiempo del radar. Default "10". */
val Context.timeFlow: Flow<String>
    get() = object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            dataStore.data.collect(TimeCollector(collector))
        }
    }
