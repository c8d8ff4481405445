package com.example.geodriver.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * km keeps the raw text; kmValor and minutos hold its parsed numbers, defaulting to zero.
 */
@Entity(tableName = "carreras")
data class CarreraEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val barrio: String,
    val hora: String,
    val fecha: String,
    val km: String,          // texto original
    val tomado: Boolean,
    @ColumnInfo(name = "precio") val valorCOP: Long = 0L,
    val numeroOrden: String = "",  // número de orden
    val kmValor: Double = 0.0,   // valor numérico de km
    val minutos: Int = 0,        // minutos
    @ColumnInfo(name = "sincronizado") val sincronizada: Boolean = false,  // ¿llegó al servidor?
    @ColumnInfo(name = "dueno") val duenoTelefono: String = "",   // teléfono del dueño
    val estado: String = if (tomado) "TOMADA" else "NO_TOMADA"
)
