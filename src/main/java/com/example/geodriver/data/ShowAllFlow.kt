/*
 * Each collect starts a fresh subscription to dataStore.data and emits the show-all flag string
 * that ShowAllCollector extracts per snapshot.
 */
package com.example.geodriver.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

val Context.showAllFlow: Flow<String>
    get() = object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            dataStore.data.collect(ShowAllCollector(collector))
        }
    }
