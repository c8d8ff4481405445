/*
 * Room queries over the carreras table, and every query that reads rows filters by the dueno
 * column. Most reads return Flows that Room re-runs whenever the table changes, so totals refresh
 * after each insertar. Earnings sums and taken-ride counts only consider estado 'TOMADA'. Rows
 * carry a sincronizado flag: pendientesDeSincronizar hands out up to 100 unsynced rows in
 * ascending id, marcarSincronizada sets the flag by id, and limpiarSincronizadasDe deletes only
 * flagged rows, so unsent carreras survive cleanup; adoptarHuerfanas gives rows with an empty
 * dueno to the given user and returns how many changed.
 */
package com.example.geodriver.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CarreraDao {
    /**
     * With REPLACE, inserting a row whose id already exists deletes the old row and writes the new
     * one instead of failing; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertar(carrera: CarreraEntity): Long

    /**
     * Same rows as carrerasDeFecha, but newest id first.
     */
    @Query("SELECT * FROM carreras WHERE fecha = :fecha AND dueno = :dueno ORDER BY id DESC")
    fun carrerasDeHoy(fecha: String, dueno: String): Flow<List<CarreraEntity>>

    /**
     * Capped at 50 rows across all dates, newest id first.
     */
    @Query("SELECT * FROM carreras WHERE dueno = :dueno ORDER BY id DESC LIMIT 50")
    fun ultimasCarreras(dueno: String): Flow<List<CarreraEntity>>

    /**
     * COALESCE turns the NULL sum of zero matching rows into 0, so the Flow emits 0 for a day
     * without taken carreras.
     */
    @Query("SELECT COALESCE(SUM(precio), 0) FROM carreras WHERE fecha = :fecha AND estado = 'TOMADA' AND dueno = :dueno")
    fun gananciasDia(fecha: String, dueno: String): Flow<Long>

    /**
     * Counts carreras in every estado, unlike conteoTomadasDia below.
     */
    @Query("SELECT COUNT(*) FROM carreras WHERE fecha = :fecha AND dueno = :dueno")
    fun conteoDia(fecha: String, dueno: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM carreras WHERE fecha = :fecha AND estado = 'TOMADA' AND dueno = :dueno")
    fun conteoTomadasDia(fecha: String, dueno: String): Flow<Int>

    // ── Analítica Semanal ─────────────────────────────────────────────────────

    @Query("SELECT * FROM carreras WHERE fecha BETWEEN :fechaInicio AND :fechaFin AND dueno = :dueno ORDER BY fecha DESC, id DESC")
    fun carrerasSemana(fechaInicio: String, fechaFin: String, dueno: String): Flow<List<CarreraEntity>>

    /**
     * BETWEEN includes both ends and compares fecha as text, so it matches a chronological range
     * only when dates are stored zero-padded, year first.
     */
    @Query("SELECT COALESCE(SUM(precio), 0) FROM carreras WHERE fecha BETWEEN :fechaInicio AND :fechaFin AND estado = 'TOMADA' AND dueno = :dueno")
    fun gananciasSemana(fechaInicio: String, fechaFin: String, dueno: String): Flow<Long>

    @Query("SELECT COUNT(*) FROM carreras WHERE fecha BETWEEN :fechaInicio AND :fechaFin AND estado = 'TOMADA' AND dueno = :dueno")
    fun conteoTomadasSemana(fechaInicio: String, fechaFin: String, dueno: String): Flow<Int>

    // ── Analítica Mensual ─────────────────────────────────────────────────────

    @Query("SELECT * FROM carreras WHERE fecha LIKE :mes AND dueno = :dueno ORDER BY fecha DESC, id DESC")
    fun carrerasMes(mes: String, dueno: String): Flow<List<CarreraEntity>>

    /**
     * mes is used as a LIKE pattern, so callers must add the % wildcard themselves; without it
     * only an exact fecha matches.
     */
    @Query("SELECT COALESCE(SUM(precio), 0) FROM carreras WHERE fecha LIKE :mes AND estado = 'TOMADA' AND dueno = :dueno")
    fun gananciasMes(mes: String, dueno: String): Flow<Long>

    @Query("SELECT COUNT(*) FROM carreras WHERE fecha LIKE :mes AND estado = 'TOMADA' AND dueno = :dueno")
    fun conteoTomadasMes(mes: String, dueno: String): Flow<Int>

    /**
     * Counts days with at least one TOMADA carrera; several carreras on the same date count once.
     */
    @Query("SELECT COUNT(DISTINCT fecha) FROM carreras WHERE fecha LIKE :mes AND estado = 'TOMADA' AND dueno = :dueno")
    fun diasTrabajadosMes(mes: String, dueno: String): Flow<Int>

    // ── Analítica por día del mes (barras) ───────────────────────────────────

    /** Devuelve la ganancia de cada día del mes indicado, ordenada por fecha ascendente */
    @Query("""
        SELECT fecha, COALESCE(SUM(precio), 0) AS total
        FROM carreras
        WHERE fecha LIKE :mes AND estado = 'TOMADA' AND dueno = :dueno
        GROUP BY fecha
        ORDER BY fecha ASC
    """)
    /**
     * The column names fecha and total must match GananciaDia's fields; days with no taken
     * carreras produce no row rather than a zero.
     */
    fun gananciasPorDiaDelMes(mes: String, dueno: String): Flow<List<GananciaDia>>

    @Query("""
        SELECT * FROM carreras
        WHERE fecha = :fecha AND dueno = :dueno
        ORDER BY id ASC
    """)
    /**
     * Ascending id, the opposite order of carrerasDeHoy.
     */
    fun carrerasDeFecha(fecha: String, dueno: String): Flow<List<CarreraEntity>>

    // ── Ganancia TOTAL acumulada (sin filtro de fecha) ──
    @Query("SELECT COALESCE(SUM(precio), 0) FROM carreras WHERE estado = 'TOMADA' AND dueno = :dueno")
    fun gananciasTotal(dueno: String): Flow<Long>

    // ── Huérfanas: registros sin dueño se asignan al usuario indicado ──
    @Query("UPDATE carreras SET dueno = :dueno WHERE dueno = ''")
    suspend fun adoptarHuerfanas(dueno: String): Int

    // ── Limpieza Manual ───────────────────────────────────────────────────────
    /**
     * Solo elimina carreras YA SINCRONIZADAS y SOLO las del usuario indicado.
     */
    @Query("DELETE FROM carreras WHERE dueno = :dueno AND sincronizado = 1")
    suspend fun limpiarSincronizadasDe(dueno: String)

    /** Borra absolutamente todo, sin importar el usuario */
    @Query("DELETE FROM carreras")
    suspend fun limpiarTodo()

    // ── Cola de Sincronización ────────────────────────────────────────────────
    /** Devuelve carreras locales que aún no se sincronizaron (solo de este usuario) */
    @Query("SELECT * FROM carreras WHERE sincronizado = 0 AND dueno = :dueno ORDER BY id ASC LIMIT 100")
    suspend fun pendientesDeSincronizar(dueno: String): List<CarreraEntity>

    /** Marca una carrera como ya sincronizada */
    @Query("UPDATE carreras SET sincronizado = 1 WHERE id = :id")
    suspend fun marcarSincronizada(id: Int)
}
