package com.example.geodriver.core

import android.content.Context
import com.example.geodriver.data.DriverPreferences
import kotlinx.coroutines.flow.first

/** Datos del conductor en memoria (nombre, placa, color). */
object PerfilConductor {
    @Volatile var nombre: String = ""
    @Volatile var placa: String = ""
    @Volatile var color: String = ""

    /** Carga el perfil guardado si aún no está en memoria. */
    suspend fun asegurarCargado(context: Context) {
        if (nombre.isNotBlank()) return
        val prefs = DriverPreferences(context.applicationContext)
        nombre = prefs.nombreFlow.first()
        placa = prefs.placaFlow.first()
        color = prefs.colorFlow.first()
    }
}
