/*
 * Room access to barrios_desconocidos: inserts rows, streams all rows newest id first as a Flow
 * that re-emits on table changes, counts rows and empties the table.
 */
package com.example.geodriver.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BarrioDesconocidoDao {
    @Insert
    suspend fun insertar(barrio: BarrioDesconocidoEntity)

    @Query("SELECT * FROM barrios_desconocidos ORDER BY id DESC")
    fun obtenerTodos(): Flow<List<BarrioDesconocidoEntity>>

    @Query("SELECT COUNT(*) FROM barrios_desconocidos")
    suspend fun conteo(): Int

    /**
     * Runs the same statement as limpiarTodo below; either one removes every row.
     */
    @Query("DELETE FROM barrios_desconocidos")
    suspend fun eliminarTodos()

    /** Vacía la tabla */
    @Query("DELETE FROM barrios_desconocidos")
    suspend fun limpiarTodo()
}
