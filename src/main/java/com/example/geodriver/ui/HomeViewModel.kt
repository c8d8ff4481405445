/*
 * Mirrors the availability flag in MessageProcessor and the daily counters in ContadorDiario into
 * a StateFlow of HomeState for the UI. The flow is seeded at construction, then rebuilt whenever
 * an ESTADO_CAMBIO or CONTADOR_UPDATE broadcast reaches the application-level receiver.
 * toggleDisponible flips the shared flag, updates the flow at once and broadcasts ESTADO_CAMBIO so
 * other listeners refresh too. The receiver stays registered from init until onCleared.
 */
package com.example.geodriver.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.data.ContadorDiario
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(
        HomeState(
            disponible = MessageProcessor.disponible,
            tomados = ContadorDiario.serviciosTomados,
            rechazados = ContadorDiario.serviciosRechazados,
            kmHoy = ContadorDiario.distanciaTotalKm
        )
    )
    val state: StateFlow<HomeState> = _state.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Every field is re-read from the singletons, so either action refreshes the whole
            // snapshot.
            _state.value = HomeState(
                disponible  = MessageProcessor.disponible,
                tomados     = ContadorDiario.serviciosTomados,
                rechazados  = ContadorDiario.serviciosRechazados,
                kmHoy       = ContadorDiario.distanciaTotalKm
            )
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction("com.example.geodriver.ESTADO_CAMBIO")
            addAction("com.example.geodriver.CONTADOR_UPDATE")
        }
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    fun toggleDisponible(context: Context) {
        MessageProcessor.disponible = !MessageProcessor.disponible
        _state.value = _state.value.copy(disponible = MessageProcessor.disponible)

        val intent = Intent("com.example.geodriver.ESTADO_CAMBIO").apply {
            // Limiting the broadcast to this package keeps it inside the app.
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
    }

    override fun onCleared() {
        super.onCleared()
        // runCatching absorbs the exception thrown when the receiver is no longer registered.
        runCatching { getApplication<Application>().unregisterReceiver(receiver) }
    }
}
