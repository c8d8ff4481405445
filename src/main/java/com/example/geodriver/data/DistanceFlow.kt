/*
 * Builds a new Flow on every property access; collecting it subscribes to dataStore.data and emits
 * one distance string per preferences snapshot.
 */
package com.example.geodriver.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Distancia del radar. Default "3.5". */
val Context.distanceFlow: Flow<String>
    get() = object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            dataStore.data.collect(DistanceCollector(collector))
        }
    }
