package com.example.geodriver.core

import android.content.Context
import android.content.Intent
import android.util.Log

import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.CarreraDTO
import com.example.geodriver.api.SolicitudDTO
import com.example.geodriver.api.SoltarSolicitudRequest
import com.example.geodriver.api.TomarSolicitudRequest
import com.example.geodriver.location.DistanceCalculator
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.ui.MapaGlobalState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sincronizador de las solicitudes pendientes del backend a la cola de tarjetas.
 *
 * Cada 5 segundos pregunta al backend por las solicitudes pendientes y las
 * encola como tarjetas de servicio.
 *
 * Deduplica por código de servicio: una misma solicitud no se encola dos veces.
 */
object SolicitudesSync {

    private const val TAG = "SOLICITUDES_SYNC"

    /** Cada cuánto pregunta al backend por nuevas solicitudes. */
    private const val CADA_MS = 5_000L

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so iniciar can launch again
     * after detener.
     */
    private val alcance = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var trabajo: Job? = null

    // Códigos de servicio ya vistos esta sesión. A concurrent set, since detener clears it from
    // the UI thread while the polling loop reads and changes it on IO.
    private val yaVistas: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Arranca la sincronización. Idempotente.
     */
    fun iniciar(context: Context) {
        // A second call while the loop is running does nothing. A cancelled or finished job lets a
        // new loop start.
        if (trabajo?.isActive == true) return
        trabajo = alcance.launch {
            Log.d(TAG, "Sincronización de solicitudes iniciada")
            while (isActive) {
                // A failing cycle is only logged, and the loop keeps polling every CADA_MS.
                try {
                    revisar(context)
                } catch (e: Exception) {
                    Log.w(TAG, "Error al revisar: ${e.message}")
                }
                delay(CADA_MS)
            }
        }
    }

    /**
     * Detiene la sincronización.
     */
    fun detener() {
        trabajo?.cancel()
        trabajo = null
        // Clearing the set means a later iniciar queues every still-pending solicitud again.
        yaVistas.clear()
        Log.d(TAG, "Sincronización detenida")
    }

    private suspend fun revisar(context: Context) {
        val pendientes = try {
            ApiClient.carreras.solicitudesPendientes()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar pendientes: ${e.message}")
            // A failed query returns before reconciling. A network error therefore never empties
            // the queue or the seen set; the next cycle retries.
            return
        }

        // Reconciliación: quitar de la cola las solicitudes ya vistas que ya no
        // están vivas en el backend.
        val vivasEnBackend = pendientes.map { it.codigo }.toSet()
        // Computed before retainAll below, because once the set is trimmed the stale codes can no
        // longer be told apart. Stale codes are the ones seen earlier that the backend no longer
        // lists. Each one has its card and its queue entry removed.
        val yaNoVivas = yaVistas - vivasEnBackend
        yaNoVivas.forEach { codigo ->
            FloatingServiceQueue.quitarTarjetaPorCodigo(codigo)
            FloatingServiceQueue.quitarDeColaPorCodigo(context, codigo)
        }
        if (yaNoVivas.isNotEmpty()) {
            Log.d(TAG, "Retiradas ${yaNoVivas.size} solicitud(es) que ya no están vivas")
        }
        // Alinear el set de "vistas" con lo vivo del backend.
        yaVistas.retainAll(vivasEnBackend)

        // Vigilancia: ¿canceló el cliente la carrera que tengo apartada o en curso?
        revisarCancelacionDeMiCarrera(context)

        // Sin disponibilidad y con un servicio en espera no se ofrecen solicitudes nuevas.
        if (MessageProcessor.disponible || !ServicioEnCursoManager.hayServicioEnEspera()) {
            // Solicitudes skipped here are not marked as seen, so they are offered on a later
            // cycle once the condition holds.
            for (solicitud in pendientes) {
                if (yaVistas.contains(solicitud.codigo)) continue
                // Marked before enqueueing, so a code repeated within the same response is queued
                // only once. If encolar throws, the code stays marked and is not queued again
                // while it remains pending.
                yaVistas.add(solicitud.codigo)
                encolar(context, solicitud)
            }
        }
    }

    /** Encola una solicitud pendiente como tarjeta de servicio. */
    private suspend fun encolar(context: Context, s: SolicitudDTO) {
        // Ruta desde la última ubicación conocida, solo si la solicitud está ubicada.
        var tiempoMin = 0.0
        // Stays at 0 when the solicitud is not located, has no destination, there is no last
        // location, or the route fails.
        var distanciaKm = 0.0
        val ultimaUbicacion = GeoLocationManager.ultimaUbicacion
        val latDestinoRuta = s.latDestino
        val lngDestinoRuta = s.lngDestino
        if (s.ubicada && latDestinoRuta != null && lngDestinoRuta != null && ultimaUbicacion != null) {
            try {
                val ruta = DistanceCalculator.calcularRuta(
                    ultimaUbicacion.latitude,
                    ultimaUbicacion.longitude,
                    latDestinoRuta,
                    lngDestinoRuta
                )
                distanciaKm = ruta.distanciaKm
                tiempoMin = ruta.tiempoMinutos
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo calcular la ruta de ${s.codigo}")
            }
        }

        // Premium si el backend lo marca o si el destino es un municipio premium.
        val esPremium = s.esPremium == true || MessageProcessor.esMunicipioPremium(s.destino)

        val servicio = ServicioPendiente(
            barrio = s.destino,
            distancia = distanciaKm,
            tiempoMinutos = tiempoMin,
            grupo = "Tramo",
            numeroOrden = s.codigo,                // código del dispatcher
            pendingIntent = null,
            appOrigen = "GEODRIVER",
            solicitudId = s.id,                 // id de la solicitud en el backend
            latDestino = s.latDestino ?: 0.0,
            lonDestino = s.lngDestino ?: 0.0,
            mensajeOriginal = s.textoOriginal,
            extras = ExtrasDetector.detectar(s.textoOriginal),
            esPremium = esPremium,
            verificada = s.ubicada,
            // Momento en que el teléfono importa la solicitud.
            timestampRecibido = System.currentTimeMillis(),
            // Tarifas por sector tal como vienen en la solicitud.
            tarifaNorte = s.tarifaNorte,
            tarifaCentro = s.tarifaCentro,
            tarifaSur = s.tarifaSur
        )

        Log.d(TAG, "Solicitud propia #${s.codigo} (id=${s.id}) → ${s.destino}" +
            if (esPremium) " ⭐ PREMIUM" else "")
        FloatingServiceQueue.encolar(context, servicio)
    }

    /**
     * Vigila la carrera apartada/en curso y, si el CLIENTE la canceló, limpia el estado del conductor.
     * Una sola consulta por ciclo; no-op si no hay carrera colgando.
     */
    private suspend fun revisarCancelacionDeMiCarrera(context: Context) {
        val carreraId = ClienteEnCurso.carreraId ?: return
        val carrera: CarreraDTO = try {
            ApiClient.carreras.obtenerCarrera(carreraId)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar la carrera $carreraId: ${e.message}")
            return
        }
        // Any other state, in any letter case other than CANCELADA, leaves everything untouched.
        if (!carrera.estado.equals("CANCELADA", ignoreCase = true)) return

        // El cliente canceló: se termina la carrera y, si hay servicio en curso, se libera al conductor.
        val codigoCancelado = ClienteEnCurso.codigo
        ClienteEnCurso.terminar()
        Log.d(TAG, "El cliente canceló la carrera $carreraId")

        val servicioEnCurso = ServicioEnCursoManager.servicioEnCurso.value
        // Only a running service is closed and the driver made available. A merely reserved
        // carrera only gets the notices.
        if (servicioEnCurso != null) {
            TaximetroEngine.registrarResultadoServicio(servicioEnCurso.barrio, EstadoServicio.CANCELADO)
            ServicioEnCursoManager.limpiar()
            MessageProcessor.disponible = true

            val intent = Intent("com.example.geodriver.ESTADO_CAMBIO")
            // Restricting the package keeps the broadcast inside this app.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)

            MapaGlobalState.setServicio(null)
        }

        // Aviso de la cancelación del cliente.
        ServicioEnCursoManager.avisarCancelacionDelCliente(codigoCancelado)
        AvisoCancelacion.mostrar(context, codigoCancelado)
    }

    /**
     * Reclama una solicitud en el backend y, si lo logra, devuelve el teléfono
     * del CLIENTE (vacío si no viene) para que el botón Tomar ponga SU comando en curso.
     *
     * @return el teléfono del cliente o null si no se pudo tomar.
     */
    suspend fun tomar(id: Long, conductorId: Long): String? {
        return try {
            val respuesta = ApiClient.carreras.tomarSolicitud(
                id,
                TomarSolicitudRequest(conductorId)
            )
            // Con un servicio ya en curso la carrera queda apartada; si no, pasa a ser la del cliente en curso.
            if (ServicioEnCursoManager.hayServicioEnCurso()) ClienteEnCurso.apartar(respuesta.clienteTelefono, respuesta.carreraId, respuesta.codigo)
            else ClienteEnCurso.iniciar(respuesta.clienteTelefono, respuesta.carreraId, respuesta.codigo)
            // An empty string means taken without a phone; null is reserved for failure.
            respuesta.clienteTelefono ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo tomar la solicitud $id: ${e.message}")
            null
        }
    }
    /**
     * Suelta una solicitud previamente tomada para que vuelva a la cola del backend.
     *
     * @return true si el backend confirmó la liberación; false si no se pudo.
     */
    suspend fun soltar(id: Long, conductorId: Long): Boolean {
        return try {
            val respuesta = ApiClient.carreras.soltarSolicitud(
                id,
                SoltarSolicitudRequest(conductorId)
            )
            // A non-2xx response does not throw, so it is checked here and reported as false.
            if (respuesta.isSuccessful) {
                Log.d(TAG, "Solicitud $id soltada, vuelve a la cola")
                true
            } else {
                Log.w(TAG, "El backend rechazo soltar $id: ${respuesta.code()}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo soltar la solicitud $id: ${e.message}")
            false
        }
    }
}
