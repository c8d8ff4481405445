/*
 * Room row for barrios_desconocidos; an id of 0 lets Room generate the key on insert, and date and
 * time are kept as plain strings.
 */
package com.example.geodriver.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "barrios_desconocidos")
data class BarrioDesconocidoEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val destinoExtraido: String,
    val mensajeCompleto: String,
    val fecha: String,
    val hora: String
)
