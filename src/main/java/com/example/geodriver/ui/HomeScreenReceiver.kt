/*
 * Copies MessageProcessor's availability flag and TaximetroEngine's day total into Compose state
 * on each broadcast, so composables reading those states recompose.
 */
package com.example.geodriver.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.TaximetroEngine

/**
 * The intent's action and extras are ignored, and registering and unregistering are left to
 * whoever creates it.
 */
class HomeScreenReceiver(
    private val disponibleState: MutableState<Boolean>,
    private val totalDiaCOPState: MutableDoubleState
) : BroadcastReceiver() { override fun onReceive(ctx: Context, intent: Intent) { disponibleState.value = MessageProcessor.disponible; totalDiaCOPState.doubleValue = TaximetroEngine.totalDiaCOP } }
