package com.example.geodriver.core

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.geodriver.services.BurbujaService
import com.example.geodriver.services.GeoDriverForegroundService

/**
 * Gestión única y centralizada del estado de conexión del taxista a GeoDriver.
 *
 * Cualquier pantalla que necesite conectar/desconectar lo hace a través de
 * estas funciones, que son globales al proceso (no dependen de ninguna pantalla).
 * El estado es un `mutableStateOf` de Compose, así que las pantallas que lo leen
 * se redibujan automáticamente al cambiar, sin importar quién disparó el cambio.
 *
 * El estado se persiste en SharedPreferences y [restaurar] lo vuelve a aplicar.
 */
object ConexionManager {

    private const val PREFS = "estado_conexion"
    private const val CLAVE_CONECTADO = "conectado"
    private const val CLAVE_DESDE = "conectado_desde"

    /** Lo leen todas las pantallas que muestran "Conectado"/"DESCONECTADO". */
    var estaConectado by mutableStateOf(false)
        private set

    /** Instante (epoch millis) en el que arrancó la sesión actual, o null si no hay sesión. */
    var conectadoDesdeMillis: Long? = null
        private set

    private fun guardarEstado(context: Context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CLAVE_CONECTADO, estaConectado)
                .putLong(CLAVE_DESDE, conectadoDesdeMillis ?: 0L)
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Vuelve a aplicar la conexión si quedó guardada como conectada y aún no hay
     * una sesión activa en este proceso, conservando el instante de inicio guardado.
     */
    fun restaurar(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(CLAVE_CONECTADO, false)) return
            // Stops a second restore from starting the services again or resetting the start time.
            if (estaConectado) return // ya hay una sesión viva en este mismo proceso
            val desde = prefs.getLong(CLAVE_DESDE, 0L)
            // Set before conectar so it keeps the saved start time instead of taking the current
            // time.
            conectadoDesdeMillis = desde.takeIf { it > 0L }
            conectar(context)
        } catch (_: Exception) {
        }
    }

    fun conectar(context: Context) {
        estaConectado = true
        MessageProcessor.disponible = true
        // Only the first connect of a session sets the start time.
        if (conectadoDesdeMillis == null) {
            conectadoDesdeMillis = System.currentTimeMillis()
        }

        // El servicio en segundo plano no se está cerrando a propósito.
        GeoDriverForegroundService.cierreIntencional = false
        // Requests are polled only while the shift is on.
        SolicitudesSync.iniciar(context.applicationContext)

        try {
            val serviceIntent = Intent(context, GeoDriverForegroundService::class.java)
            // From Android O, a service started from the background has to be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (_: Exception) {
        }

        try {
            context.startService(Intent(context, BurbujaService::class.java))
        } catch (_: Exception) {
        }

        // When the app is not in the foreground, announces the background state right away;
        // setPackage keeps the broadcast inside this app.
        if (!AppStateManager.estaEnForeground) {
            context.sendBroadcast(
                Intent("com.example.geodriver.APP_BACKGROUND").apply {
                    setPackage(context.packageName)
                }
            )
        }

        guardarEstado(context)
    }

    fun desconectar(context: Context) {
        estaConectado = false
        MessageProcessor.disponible = false
        conectadoDesdeMillis = null

        SolicitudesSync.detener()
        AlertManager.detener()
        FloatingServiceQueue.limpiarCola()

        BurbujaService.instancia?.ocultarBurbuja()
        context.sendBroadcast(
            Intent("com.example.geodriver.APP_FOREGROUND").apply {
                setPackage(context.packageName)
            }
        )

        // Desconexión elegida por el usuario: el cierre del servicio es intencional.
        GeoDriverForegroundService.cierreIntencional = true

        try {
            context.stopService(Intent(context, GeoDriverForegroundService::class.java))
        } catch (_: Exception) {
        }

        // Saved last, after the in-memory state is cleared, so restaurar will not reconnect.
        guardarEstado(context)
    }
}
