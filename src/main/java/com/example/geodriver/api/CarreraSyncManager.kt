package com.example.geodriver.api

import android.content.Context
import android.util.Log
import com.example.geodriver.core.BarrioMatcher
import com.example.geodriver.data.CarreraEntity
import com.example.geodriver.data.GeoDriverDatabase

/**
 * Every public method here catches its own exceptions, so callers never need a try block and a
 * failure only shows up in the log or a false result.
 */
object CarreraSyncManager {

    private const val TAG = "CARRERA_SYNC"

    /**
     * Sube UNA carrera al servidor.
     * Devuelve true si se guardó, false si falló.
     * NUNCA lanza excepción hacia quien la llama = cero riesgo de romper el flujo local.
     */
    suspend fun subirCarrera(carrera: CarreraEntity): Boolean {
        // Without a token no request is sent, and the ride stays pending for a later run.
        if (ApiClient.token == null) {
            Log.w(TAG, "Sin token — no se sincroniza")
            return false
        }

        // Any exception, from the network or an HTTP error status, ends up as false. The caller
        // only gets the boolean.
        return try {
            // A matcher failure is treated like no match: the upload still goes out with null
            // coordinates.
            val barrio = try { BarrioMatcher.detectBarrio(carrera.barrio) } catch (e: Exception) { null }

            // A blank order number gets "LOCAL-" plus the ride's own date, time and id, so a retry
            // sends the same one and the server can spot the repeat.
            val request = SincronizarCarreraRequest(
                numeroOrden       = carrera.numeroOrden.ifBlank { "LOCAL-${carrera.fecha}-${carrera.hora}-${carrera.id}" },
                direccionRecogida = carrera.barrio.ifBlank { "Sin registro" },
                tarifa            = carrera.valorCOP.toDouble(),
                distanciaKm       = carrera.kmValor,
                duracionMinutos   = carrera.minutos,
                metodoPago        = "EFECTIVO",
                // ========================================
                // Coordenadas del barrio detectado.
                // Si no hubo match, van null.
                // ========================================
                latitud           = barrio?.latitud,
                longitud          = barrio?.longitud,

                fechaOriginal = carrera.fecha,
                horaOriginal = carrera.hora,
            )

            // Success means only that this call returned without throwing. The returned DTO is not
            // used.
            ApiClient.carreras.sincronizarCarrera(request)
            Log.i(TAG, "Carrera ${carrera.id} sincronizada (orden ${carrera.numeroOrden}, geo=${barrio != null})")
            true
        } catch (e: Exception) {
            // Falló la red o el servidor: se reintentará en la proxima corrida.
            Log.w(TAG, "No se pudo sincronizar carrera ${carrera.id}: ${e.message}")
            false
        }
    }

    /**
     * Recorre todas las carreras pendientes de sincronizar y las sube una por una.
     * Marca como sincronizada solo las que respondieron OK.
     * Las que fallaron quedan pendientes para el siguiente intento.
     */
    suspend fun sincronizarPendientes(context: Context) {
        if (ApiClient.token == null) return
        try {
            // A blank owner would match no one's rows, so the sync stops before touching the DAO.
            val duenoActual = TokenManager.duenoDatos(context)
            if (duenoActual.isBlank()) return
            val dao = GeoDriverDatabase.getInstance(context).carreraDao()
            val pendientes = dao.pendientesDeSincronizar(duenoActual)
            if (pendientes.isEmpty()) return

            Log.i(TAG, "${pendientes.size} carrera(s) pendiente(s) del usuario $duenoActual")
            // Uploads run one at a time. A failed one does not stop the rest.
            pendientes.forEach { carrera ->
                val ok = subirCarrera(carrera)
                if (ok) {
                    // The row is marked only after the upload succeeds. If the process dies in
                    // between, the ride stays pending and is uploaded again.
                    dao.marcarSincronizada(carrera.id)
                } else {
                    Log.w(TAG, "Carrera ${carrera.id} no subio, se salta y sigue")
                }
            }
        } catch (e: Exception) {
            // An exception from the DAO lands here and skips every remaining ride.
            Log.e(TAG, "Error en sincronizacion de pendientes: ${e.message}")
        }
    }

    /**
     * Descarga el historial de carreras del usuario desde el servidor
     * y lo guarda en Room.
     *
     * IMPORTANTE: antes del insert MASIVO, limpia las filas sincronizadas del usuario
     * para que no se acumulen duplicadas en cada recarga.
     */
    suspend fun descargarHistorial(context: Context) {
        if (ApiClient.token == null) return
        try {
            val duenoActual = TokenManager.duenoDatos(context)
            if (duenoActual.isBlank()) return

            val historial = ApiClient.carreras.misCarreras()
            // An empty server list returns before any clearing, so local synced rows are kept.
            if (historial.isEmpty()) {
                Log.i(TAG, "El servidor no tiene carreras para $duenoActual")
                return
            }

            val dao = GeoDriverDatabase.getInstance(context).carreraDao()

            // 1) Mapeamos lo del servidor ANTES de borrar (si falla algo no destruimos el estado previo)
            val entidades = historial.mapNotNull { dto ->
                try {
                    // A DTO that fails to map is dropped. The others are still stored.
                    mapearDesdeServidor(dto, duenoActual)
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo mapear carrera ${dto.numeroOrden}: ${e.message}")
                    null
                }
            }

            // 2) Limpiar SOLO las sincronizadas del usuario (nunca las pendientes locales)
            dao.limpiarSincronizadasDe(duenoActual)

            // 3) Insertar las frescas del servidor
            entidades.forEach { dao.insertar(it) }

            Log.i(TAG, "Historial descargado: ${entidades.size} carreras para $duenoActual")
        } catch (e: Exception) {
            // Sin red o sin sesion: no hacemos nada, el estado local queda intacto.
            Log.e(TAG, "Error descargando historial: ${e.message}")
        }
    }

    // ========================================
    // Convierte una carrera del servidor al formato local de Room.
    // Usa los CAMPOS ORIGINALES que guardó el server, no fecha/hora de descarga.
    // ========================================
    private fun mapearDesdeServidor(
        dto: CarreraDTO,
        dueno: String
    ): CarreraEntity {
        // Fecha/hora original del momento real en que ocurrió la carrera
        val fechaFin = dto.finalizadaEn ?: dto.creadaEn ?: ""

        // For a timestamp shaped yyyy-MM-ddTHH:mm..., characters 0–9 give yyyy-MM-dd.
        val fechaOriginal = dto.fechaOriginal?.takeIf { it.isNotBlank() }
            ?: (if (fechaFin.length >= 10) fechaFin.substring(0, 10) else "")

        // Characters 11–15 give HH:mm, which needs at least 16 characters.
        val horaOriginal = dto.horaOriginal?.takeIf { it.isNotBlank() }
            ?: (if (fechaFin.length >= 16) fechaFin.substring(11, 16) else "")

        val km = dto.distanciaKm ?: 0.0

        // The label rounds to one decimal, so 3.46 gives "3.5 km". The fare is truncated, so
        // 12500.9 gives 12500. tomado is true only for the exact text "FINALIZADA".
        return CarreraEntity(
            // El id queda con su valor por defecto.
            barrio = dto.direccionRecogida ?: "Sin registro",
            hora = horaOriginal,
            fecha = fechaOriginal,
            km = "${"%.1f".format(km)} km",
            tomado = dto.estado == "FINALIZADA",
            valorCOP = (dto.tarifa ?: 0.0).toLong(),
            numeroOrden = dto.numeroOrden ?: "",
            kmValor = km,
            minutos = dto.duracionMinutos ?: 0,
            sincronizada = true,
            duenoTelefono = dueno
        )
    }
}
