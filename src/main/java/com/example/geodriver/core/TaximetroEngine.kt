package com.example.geodriver.core

import android.location.Location
import android.util.Log
import com.example.geodriver.data.CarreraEntity
import com.example.geodriver.data.GeoDriverDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Motor central del taxímetro.
 * - Calcula valor basado en distancia GPS (Location.distanceBetween) + tiempo.
 * - No asume que el conductor esté en curso. El conductor activa el taxímetro manualmente.
 * - Guarda el resumen al finalizar la carrera.
 */
object TaximetroEngine {

    // ── Estado en tiempo real (carrera actual) ────────────────────────────────
    private val _estado = MutableStateFlow(EstadoCarrera())
    val estado: StateFlow<EstadoCarrera> = _estado

    // ── Acumulador del tiempo real en movimiento ──────────────────────────────
    // (excluye el tiempo en pausa; se usa para billing)
    internal var tiempoAcumuladoMs: Long = 0L
    internal var inicioTramoMs: Long = 0L

    // ── Tracking de distancia real (protegido por lock) ──
    private var ultimaLat: Double = 0.0
    private var ultimaLon: Double = 0.0
    private var tieneUbicacionPrevia = false
    // Timestamp (ms) del último punto GPS usado para calcular velocidad instantánea real
    private var timestampUltimoPunto: Long = 0L
    // Lock para proteger el par lat/lon de condiciones de carrera entre hilos
    private val lock = Any()

    // ── Acumulados del día ────────────────────────────────────────────────────
    var totalDiaCOP:      Double = 0.0 ; private set
    var distanciaDiaKm:   Double = 0.0 ; private set
    var carrerasHoy:      Int    = 0   ; private set
    private var fechaHoy: String = obtenerFechaHoy()

    // ── Historial del día (últimas carreras) ──────────────────────────────────
    val historialDia: MutableList<RegistroCarrera> = mutableListOf()

    // ── Resumen del día (StateFlow real-time para la UI de Historial) ─────────
    // version se incrementa en cada publicación para que la UI detecte cambios
    // en el mismo StateFlow sin depender de copias de la lista.
    data class ResumenDia(
        val totalCOP:    Double = 0.0,
        val distanciaKm: Double = 0.0,
        val carreras:    Int    = 0,
        val version:     Long   = 0L
    )
    private val _resumenDia = MutableStateFlow(ResumenDia())
    val resumenDia: StateFlow<ResumenDia> = _resumenDia

    private val sdfHora = SimpleDateFormat("HH:mm", Locale.getDefault())

    private fun publicarResumenDia() {
        // version always increases, so each call emits even when the totals are unchanged, such as
        // cambioCompleto() when totals are already zero.
        _resumenDia.update { it.copy(
            totalCOP    = totalDiaCOP,
            distanciaKm = distanciaDiaKm,
            carreras    = carrerasHoy,
            version     = it.version + 1   // forzar detección en StateFlow
        )}
    }

    // ── Orden del servicio en curso (para vincular con el backend) ────────────
    @Volatile private var ordenServicioEnCurso: String? = null

    // ── Barrio de recogida (se guarda como barrio de la carrera al finalizar) ─
    @Volatile private var recogidaServicioEnCurso: String? = null

    // ── Coroutine de tick ────────────────────────────────────────────────────
    private var tickJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    // ── Vincula el orden del servicio tomado con la sesión de taxímetro ───────
    /**
     * Registra el número de orden y el barrio de recogida.
     * El barrio de recogida se guarda como barrio de la carrera; si no hay, se usa el destino.
     */
    fun registrarServicioTomado(numeroOrden: String?, barrioRecogida: String?) {
        // Blank strings are stored as null, so the fallbacks in finalizarYGuardar() apply.
        ordenServicioEnCurso       = numeroOrden?.takeIf { it.isNotBlank() }
        recogidaServicioEnCurso    = barrioRecogida?.takeIf { it.isNotBlank() }
        Log.d("TAXIMETRO", "Servicio vinculado: orden=$ordenServicioEnCurso recogida=$recogidaServicioEnCurso")
    }

    /**
     * Registra el resultado de un servicio en el historial del día.
     */
    fun registrarResultadoServicio(barrio: String, estado: EstadoServicio) {
        // This records an outcome only. It does not change the day's totals or the ride count.
        val hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        historialDia.add(RegistroCarrera(
            barrio      = barrio.ifEmpty { "Servicio" },
            hora        = hora,
            valor       = 0.0,
            distanciaKm = 0.0,
            minutos     = 0,
            estado      = estado
        ))
        Log.d("TAXIMETRO", "Resultado de servicio registrado: $barrio → $estado")
    }

    // ── Iniciar carrera ───────────────────────────────────────────────────────
    fun iniciarCarrera(barrioDest: String = "", tarifaFija: Double? = null) {
        // Cleared under the lock so that a concurrent actualizarGps() never sees a half-reset
        // position.
        synchronized(lock) {
            tieneUbicacionPrevia = false
            ultimaLat = 0.0; ultimaLon = 0.0
        }
        tiempoAcumuladoMs = 0L
        inicioTramoMs     = System.currentTimeMillis()

        // Con tarifa fija no se aplica banderazo ni recargo nocturno automático
        val esNocturno = tarifaFija == null && esHoraNocturna()
        // The night surcharge is counted in both valorTotal and recargos so that
        // calcularCobroFinal() can separate it from the metered base.
        val recargoIni = if (esNocturno) TarifaArmenia.RECARGO_NOCTURNO else 0.0
        _estado.value = EstadoCarrera(
            estado         = EstadoTaximetro.EN_CARRERA,
            valorTotal     = if (tarifaFija != null) 0.0 else TarifaArmenia.BANDERAZO_COP + recargoIni,
            tiempoSegundos = 0,
            distanciaKm    = 0.0,
            recargos       = recargoIni,
            recargoNocturno = esNocturno,
            barrioDest     = barrioDest,
            tarifaFija     = tarifaFija   // null = modo normal, valor = tarifa plana
        )
        iniciarTick()
    }

    // ── Pausar ────────────────────────────────────────────────────────────────
    fun pausar() {
        tickJob?.cancel()
        // Closes the current stretch so that pause time is left out of tiempoAcumuladoMs.
        tiempoAcumuladoMs += System.currentTimeMillis() - inicioTramoMs
        _estado.update { it.copy(estado = EstadoTaximetro.EN_PAUSA) }
    }

    // ── Reanudar ──────────────────────────────────────────────────────────────
    fun reanudar() {
        // Starts a new stretch, so the time between pausar() and reanudar() is never billed.
        inicioTramoMs = System.currentTimeMillis()
        _estado.update { it.copy(estado = EstadoTaximetro.EN_CARRERA) }
        iniciarTick()
    }

    // ── Calcula el cobro final de un estado (sin modificar _estado) ───────────
    // Distingue tarifa fija de tarifa calculada.
    //
    // TARIFA FIJA:              tarifaFija es el TOTAL acordado, no un piso adicional.
    //
    // TARIFA CALCULADA:         lógica de piso: el costo sin recargos no baja de
    //                           TarifaArmenia.COSTO_MINIMO_COP; luego se suman los recargos.
    //
    // Usado internamente por finalizar() y por los callers de app.
    fun calcularCobroFinal(estadoCarrera: EstadoCarrera): Double {
        // Tarifa fija → es el TOTAL del servicio, sin piso ni suma
        estadoCarrera.tarifaFija?.let { return it }
        // Only the metered part (total minus surcharges) is floored. For example, with valorTotal
        // 5000, recargos 2000 and a minimum of 6000, the base 3000 becomes 6000 and the fare is
        // 8000.
        val base = (estadoCarrera.valorTotal - estadoCarrera.recargos)
            .coerceAtLeast(TarifaArmenia.COSTO_MINIMO_COP)
        return base + estadoCarrera.recargos
    }

    // ── ¿El cobro real quedará bajo el piso mínimo? ───────────────────────────
    // Con tarifa fija nunca se considera bajo el mínimo.
    // Con tarifa calculada: true si el costo sin recargos queda bajo COSTO_MINIMO_COP.
    fun estaBajoElMinimo(estadoCarrera: EstadoCarrera): Boolean {
        if (estadoCarrera.tarifaFija != null) return false   // fijas nunca bajan del mínimo
        val costoBase = estadoCarrera.valorTotal - estadoCarrera.recargos
        return costoBase < TarifaArmenia.COSTO_MINIMO_COP
    }

    // ── Finalizar carrera — retorna el monto a cobrar al usuario ─────────────
    fun finalizar(): Double {
        tickJob?.cancel()
        // A paused ride already had its last stretch added in pausar(). Adding it again here would
        // double-count that time.
        if (_estado.value.estado == EstadoTaximetro.EN_CARRERA) {
            tiempoAcumuladoMs += System.currentTimeMillis() - inicioTramoMs
        }
        val ec = _estado.value
        val cobroFinal = calcularCobroFinal(ec)

        totalDiaCOP    += cobroFinal       // ← para el resumen del día
        distanciaDiaKm += ec.distanciaKm
        carrerasHoy++
        publicarResumenDia()

        historialDia.add(RegistroCarrera(
            barrio      = ec.barrioDest.ifEmpty { "Sin destino" },
            hora        = sdfHora.format(Date()),
            valor       = cobroFinal,
            distanciaKm = ec.distanciaKm,
            minutos     = ec.tiempoSegundos / 60
        ))

        // Clearing tieneUbicacionPrevia makes the next fix only seed the reference point instead
        // of measuring from the end of this ride.
        synchronized(lock) {
            tieneUbicacionPrevia = false
        }
        _estado.update { it.copy(estado = EstadoTaximetro.FINALIZADO, valorTotal = cobroFinal,
            latFin = synchronized(lock) { ultimaLat }, lonFin = synchronized(lock) { ultimaLon }) }
        return cobroFinal
    }

    // ── Finalizar carrera y guardarla en local y en la nube ──────────────────
    // Lee valores ANTES de limpiar — llama a finalizar() y limpia el tracking.
    fun finalizarYGuardar(context: android.content.Context) {
        // These values are read before finalizar() runs. The entity is built from this snapshot,
        // while the amount comes from finalizar().
        val ec          = _estado.value
        val barrio      = ec.barrioDest.ifEmpty { "Sin destino" }
        val km          = ec.distanciaKm
        val minutos     = ec.tiempoSegundos / 60
        // Without a linked service, a timestamp-based LOCAL- order number is used.
        val ordenActual = ordenServicioEnCurso
            ?: "LOCAL-${System.currentTimeMillis()}"  // fallback si no hay servicio vinculado
        val barrioRec   = recogidaServicioEnCurso
        ordenServicioEnCurso    = null   // limpiar antes de que finalizar() reinicie el motor
        recogidaServicioEnCurso = null

        // Limpiar datos del cliente en curso y del servicio antes de finalizar
        ClienteEnCurso.terminar()
        ServicioEnCursoManager.limpiar()

        val valor = finalizar() // actualiza totales y resetea tracking
        val hoy   = obtenerFechaHoy()
        val hora  = sdfHora.format(Date())
        // Only the application context is captured by the background job, not the caller's
        // context.
        val ctx   = context.applicationContext

        // Guarda en local y sube la misma entidad con el id local asignado.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = GeoDriverDatabase.getInstance(ctx).carreraDao()
                // barrio = BARRIO DE RECOGIDA
                // Si no hay recogida registrada usa el destino como fallback
                val barrioFinal = barrioRec ?: barrio
                val entity = CarreraEntity(
                    barrio      = barrioFinal,
                    hora        = hora,
                    fecha       = hoy,
                    km          = "%.1f km".format(km),
                    tomado      = true,
                    valorCOP    = valor.toLong().coerceAtLeast(0L),
                    numeroOrden = ordenActual,
                    kmValor     = km,
                    minutos     = minutos,
                    sincronizada = false,
                    duenoTelefono = com.example.geodriver.api.TokenManager.duenoDatos(ctx)
                )
                // The row is inserted before any upload, so it is kept with sincronizada = false
                // if the upload fails or throws.
                val idLocal = dao.insertar(entity)
                try {
                    // Se sube la entidad con el id local asignado
                    val entidadConId = entity.copy(id = idLocal.toInt())
                    val ok = com.example.geodriver.api.CarreraSyncManager.subirCarrera(entidadConId)
                    if (ok) {
                        dao.marcarSincronizada(idLocal.toInt())
                        // Pending rides are pushed only after this ride uploads successfully.
                        com.example.geodriver.api.CarreraSyncManager.sincronizarPendientes(ctx)
                    }
                } catch (e: Exception) {
                    Log.w("TAXIMETRO", "Sync fallo (quedara pendiente): ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("TAXIMETRO", "Error guardando carrera: ${e.message}")
            }
        }
    }

    // ── Guardar carrera manual (sin taxímetro GPS) ─────────────────────────────
    // Para carreras que el conductor registra manualmente poniendo barrio y valor.
    fun guardarCarreraManual(context: android.content.Context, barrio: String, valorCOP: Long, km: Double = 0.0) {
        val hoy  = obtenerFechaHoy()
        val hora = sdfHora.format(Date())
        val ctx  = context.applicationContext
        // A manual ride adds to the day's money and ride count but not to distanciaDiaKm. Its km
        // go only to the history entry and the stored row.
        totalDiaCOP    += valorCOP
        carrerasHoy++
        publicarResumenDia()
        historialDia.add(RegistroCarrera(barrio = barrio.ifEmpty { "Carrera manual" }, hora = hora, valor = valorCOP.toDouble(), distanciaKm = km, minutos = 0))
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = GeoDriverDatabase.getInstance(ctx).carreraDao()
                val entity = CarreraEntity(
                    barrio      = barrio.ifEmpty { "Carrera manual" },
                    hora        = hora,
                    fecha       = hoy,
                    km          = "%.1f km".format(km),
                    tomado      = true,
                    valorCOP    = valorCOP.coerceAtLeast(0L),
                    numeroOrden = "MANUAL-${System.currentTimeMillis()}",
                    kmValor     = km,
                    minutos     = 0,
                    sincronizada = false,
                    duenoTelefono = com.example.geodriver.api.TokenManager.duenoDatos(ctx)
                )
                val idLocal = dao.insertar(entity)
                try {
                    val idInt = idLocal.toInt()
                    val ok = com.example.geodriver.api.CarreraSyncManager.subirCarrera(entity.copy(id = idInt))
                    if (ok) {
                        dao.marcarSincronizada(idInt)
                    }
                } catch (e: Exception) {
                    Log.w("TAXIMETRO", "Sync manual fallo (pendiente): ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("TAXIMETRO", "Error guardando carrera manual: ${e.message}")
            }
        }
    }

    // ── Resetear para nueva carrera ────────────────────────────────────────────
    // Solo resetea el estado de la carrera activa; los acumulados del día se conservan.
    fun resetear() {
        tickJob?.cancel()
        synchronized(lock) {
            tieneUbicacionPrevia = false
            ultimaLat = 0.0; ultimaLon = 0.0
        }
        tiempoAcumuladoMs = 0L
        inicioTramoMs     = 0L
        _estado.value     = EstadoCarrera()
    }

    /**
     * CAMBIO COMPLETO — Borra todo:
     * carrera activa + acumulados de totales + historial + resumen.
     */
    fun cambioCompleto() {
        tickJob?.cancel()
        totalDiaCOP    = 0.0
        distanciaDiaKm = 0.0
        carrerasHoy    = 0
        historialDia.clear()
        publicarResumenDia()
        synchronized(lock) {
            tieneUbicacionPrevia = false
            ultimaLat = 0.0; ultimaLon = 0.0
        }
        tiempoAcumuladoMs = 0L
        inicioTramoMs     = 0L
        _estado.value     = EstadoCarrera()
    }

    // ── Agregar recargos manuales durante la grabación ────────────────────────
    fun agregarRecargo(tipo: String) {
        // Unknown types add nothing. Calling this twice for the same type adds the amount twice.
        val monto = when (tipo) {
            "DOMICILIO" -> TarifaArmenia.RECARGO_DOMICILIO
            "FP"        -> TarifaArmenia.RECARGO_FP_COP
            "NOCTURNO"  -> TarifaArmenia.RECARGO_NOCTURNO
            else        -> 0.0
        }
        if (monto == 0.0) return
        _estado.update { ec ->
            ec.copy(
                valorTotal        = ec.valorTotal + monto,
                recargos          = ec.recargos + monto,
                recargoFP         = if (tipo == "FP") true else ec.recargoFP,
                recargoDomicilio  = if (tipo == "DOMICILIO") true else ec.recargoDomicilio,
                recargoNocturno   = if (tipo == "NOCTURNO") true else ec.recargoNocturno
            )
        }
    }

    // ── Quitar recargo manual ─────────────────────────────────────────────────
    fun quitarRecargo(tipo: String) {
        val monto = when (tipo) {
            "DOMICILIO" -> TarifaArmenia.RECARGO_DOMICILIO
            "FP"        -> TarifaArmenia.RECARGO_FP_COP
            "NOCTURNO"  -> TarifaArmenia.RECARGO_NOCTURNO
            else        -> return
        }
        _estado.update { ec ->
            ec.copy(
                valorTotal       = (ec.valorTotal - monto).coerceAtLeast(TarifaArmenia.BANDERAZO_COP),
                recargos         = (ec.recargos - monto).coerceAtLeast(0.0),
                recargoFP        = if (tipo == "FP") false else ec.recargoFP,
                recargoDomicilio = if (tipo == "DOMICILIO") false else ec.recargoDomicilio,
                recargoNocturno  = if (tipo == "NOCTURNO") false else ec.recargoNocturno
            )
        }
    }

    // ── Actualizar con nueva posición GPS ─────────────────────────────────────
    // Calcula distancia real con Location.distanceBetween y avanza el valor
    // solo si el movimiento es plausible (filtra saltos por tuneles/señal débil).
    fun actualizarGps(location: Location) {
        val estadoActual = _estado.value.estado
        // Location.speed is in m/s, and × 3.6 converts it to km/h for display only.
        val velKmh = location.speed * 3.6
        val ahora = System.currentTimeMillis()

        synchronized(lock) {
            // La distancia solo se acumula con la carrera en curso: en pausa el
            // conductor puede moverse y no debe cobrarse nada.
            if (estadoActual != EstadoTaximetro.EN_CARRERA) {
                ultimaLat = location.latitude
                ultimaLon = location.longitude
                tieneUbicacionPrevia = true
                timestampUltimoPunto = ahora
                return
            }

            if (tieneUbicacionPrevia) {
                val results = FloatArray(1)
                Location.distanceBetween(
                    ultimaLat, ultimaLon,
                    location.latitude, location.longitude,
                    results
                )
                val metrosMovidos = results[0]

                // Velocidad instantánea REAL calculada entre los dos últimos puntos GPS.
                // Filtra saltos por túneles, glitches de señal o cálculos erróneos.
                val dtMs = (ahora - timestampUltimoPunto).coerceAtLeast(1L)
                val velInstantKmh = (metrosMovidos.toDouble() / (dtMs / 1000.0)) * 3.6

                // Avanza el cobro solo si la velocidad instantánea es plausible
                val velocidadValida = velInstantKmh in 0.0..150.0
                // Steps under 0.5 m are not billed, and the reference point still moves to the new
                // fix. Small jitter is therefore discarded, never summed.
                if (metrosMovidos >= 0.5f && velocidadValida) {
                    val kmMovidos = metrosMovidos / 1000.0
                    val costoDistancia = kmMovidos * TarifaArmenia.POR_KM_COP
                    _estado.update { ec ->
                        ec.copy(
                            valorTotal   = ec.valorTotal + costoDistancia,
                            distanciaKm  = ec.distanciaKm + kmMovidos,
                            velocidadKmh = velKmh   // sigue mostrando velocidad real del GPS
                        )
                    }
                } else {
                    // GPS impreciso: solo actualiza velocidad, sin tocar el cobro
                    _estado.update { it.copy(velocidadKmh = velKmh) }
                }
            } else {
                // Primera posición en carrera: solo sembrar tracking, sin acumular
                timestampUltimoPunto = ahora
                _estado.update { it.copy(velocidadKmh = velKmh) }
            }

            ultimaLat = location.latitude
            ultimaLon = location.longitude
            tieneUbicacionPrevia = true
            timestampUltimoPunto = ahora
        }
    }

    // ── Tick: suma costo por tiempo cada segundo ──────────────────────────────
    private fun iniciarTick() {
        // The previous job is cancelled first so that two tickers never bill the same seconds.
        tickJob?.cancel()
        tickJob = scope.launch {
            while (true) {
                // The state is checked after each delay, so the loop ends within a second of a
                // pause or finish.
                delay(1000)
                if (_estado.value.estado != EstadoTaximetro.EN_CARRERA) break
                // Tiempo total en carrera: acumulado + tramo actual desde el último start/reanudar
                val segTotales = ((tiempoAcumuladoMs + (System.currentTimeMillis() - inicioTramoMs)) / 1000).toInt()
                // The delta is taken against the stored tiempoSegundos, so seconds already billed
                // before a pause are never charged again after reanudar().
                val deltaSeg   = segTotales - _estado.value.tiempoSegundos
                if (deltaSeg > 0) {
                    // The per-second rate is POR_MINUTO_COP / 60.
                    val costoTiempo = deltaSeg * (TarifaArmenia.POR_MINUTO_COP / 60.0)
                    _estado.update { it.copy(
                        tiempoSegundos = segTotales,
                        valorTotal     = it.valorTotal + costoTiempo
                    )}
                }
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    // Horario nocturno: de 21:00 a 5:00.
    fun esHoraNocturna(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Night covers hours 21–23 and 0–4, and 05:00 counts as day.
        return h >= 21 || h < 5
    }

    private fun obtenerFechaHoy(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** Devuelve el valor preformateado para mostrar en UI */
    fun formatearValor(valor: Double): String {
        // Truncates toward zero. For example, 12345.9 shows as "$12.345" where the locale groups
        // with commas.
        val rounded = valor.toLong()
        return "$" + String.format("%,d", rounded).replace(",", ".")
    }

    /** Devuelve el tiempo transcurrido formateado MM:SS */
    fun formatearTiempo(segundos: Int): String {
        // Minutes are not wrapped into hours, so 3725 s shows as "62:05".
        val m = segundos / 60
        val s = segundos % 60
        return "%02d:%02d".format(m, s)
    }
}
