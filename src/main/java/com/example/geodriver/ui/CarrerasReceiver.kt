/*
 * Broadcast receiver that copies TaximetroEngine.carrerasHoy into a Compose int state on every
 * broadcast it receives, ignoring context and intent.
 */
package com.example.geodriver.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState

import com.example.geodriver.core.TaximetroEngine

class CarrerasReceiver internal constructor(
    private val carrerasHoyState: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        carrerasHoyState.intValue = TaximetroEngine.carrerasHoy
    }
}
