package com.example.geodriver.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast

import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.CarreraEntity
import com.example.geodriver.data.ContadorDiario
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.services.FloatingService
import com.example.geodriver.ui.ItemHistorial
import com.example.geodriver.ui.MapaGlobalState
import com.example.geodriver.ui.PantallaActual
import com.example.geodriver.ui.historialEnMemoria

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * FloatingServiceQueue — Cola de servicios pendientes (TODOS los canales).
 */
object FloatingServiceQueue {

    val cola = LinkedList<ServicioPendiente>()
    private val sdfHora = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Flow observable de la cola para que la UI de Home pueda reaccionar
    private val _colaFlow = MutableStateFlow<List<ServicioPendiente>>(emptyList())
    val colaFlow: StateFlow<List<ServicioPendiente>> = _colaFlow

    private fun notificarColaFlow() {
        // A copy is published so that later changes to cola do not alter the value collectors
        // already hold.
        _colaFlow.value = cola.toList()
    }

    // ─────────────────────────────────────────
    // ANTI-LOOP: Guardar eco del propio bot
    // ─────────────────────────────────────────
    private val ecosRecientes: MutableMap<String, Long> = java.util.LinkedHashMap<String, Long>()
    private const val VENTANA_ANTIECO_MS = 20_000L

    // ─────────────────────────────────────────
    // WAKELOCK: Despierta la CPU cuando llega
    // un mensaje con la pantalla apagada.
    // Se libera cuando la cola queda vacía.
    // ─────────────────────────────────────────
    private var wakeLock: PowerManager.WakeLock? = null

    // ─────────────────────────────────────────
    // AUTO-ELIMINACIÓN CON ESTADOS
    // Amarillo (0-3s): conductor tiene tiempo de leer
    // Gris (3-45s primario / 3-300s bot): tiempo extendido
    // ─────────────────────────────────────────
    private const val VENTANA_NOTIFICACION_MS = 45_000L
    private const val VENTANA_BOT_MS        = 5 * 60_000L // 5 min
    private const val DISTANCIA_APERTURA_MAPA_KM = 1.5   // ≤1.5 km → abrir mapa directo

    /** Devuelve 300 s para solicitudes propias o con ID, 45 s para el resto */
    fun ventanaAccionMs(servicio: ServicioPendiente): Long =
        if (servicio.solicitudId > 0L || servicio.appOrigen == "GEODRIVER") VENTANA_BOT_MS else VENTANA_NOTIFICACION_MS

    // ─────────────────────────────────────────
    // TARJETAS: fantasma gris de 3s + auto-eliminación
    // adaptada al canal (45s primario / 300s bot)
    // ─────────────────────────────────────────
    private const val GRACIA_GRIS_MS = 3_000L   // ventana de 3s antes de mostrar estado gris

    data class TarjetaServicio(
        val servicio: ServicioPendiente,
        val horaLlegadaMs: Long
    )

    // Flow de tarjetas: lista de servicios con su hora de llegada
    // El ticker cada 1s decide presentación (amarillo/gris) y limpia expirados
    private val _tarjetasFlow = MutableStateFlow<List<TarjetaServicio>>(emptyList())
    val tarjetasFlow: StateFlow<List<TarjetaServicio>> = _tarjetasFlow

    // Ticker ÚNICO global: arranca cuando hay tarjetas, se apaga cuando la lista queda vacía
    private val tickerHandler = Handler(Looper.getMainLooper())
    private var tickerActivo = false

    private fun actualizarTarjetasFlow() {
        val ahora = System.currentTimeMillis()
        // A card lives for its action window plus the 3 s grace, so it outlasts the queue entry.
        // For a bot service that is 300000 + 3000 = 303000 ms; for the rest it is 45000 + 3000 =
        // 48000 ms.
        _tarjetasFlow.value = _tarjetasFlow.value.filter { tarjeta ->
            val vida = ventanaAccionMs(tarjeta.servicio) + GRACIA_GRIS_MS
            (ahora - tarjeta.horaLlegadaMs) < vida
        }
    }

    @Synchronized
    private fun quitarTarjeta(servicio: ServicioPendiente) {
        // This removes the card by identity and also any card with the same non-empty order
        // number. With an empty order number, only the same instance is removed.
        _tarjetasFlow.value = _tarjetasFlow.value.filter {
            it.servicio !== servicio &&
            (servicio.numeroOrden.isEmpty() || it.servicio.numeroOrden != servicio.numeroOrden)
        }
    }

    private fun iniciarTickerTarjetas() {
        // This guard keeps a single ticker. The flag is cleared only when a tick finds no cards,
        // so the next encolar restarts it.
        if (tickerActivo) return
        tickerActivo = true
        val ticker = object : Runnable {
            override fun run() {
                actualizarTarjetasFlow()
                // The ticker stops itself on an empty list instead of ticking forever.
                if (_tarjetasFlow.value.isEmpty()) {
                    tickerActivo = false
                } else {
                    tickerHandler.postDelayed(this, 1_000L)
                }
            }
        }
        tickerHandler.postDelayed(ticker, 1_000L)
    }

    /**
     * The overlay is hidden while a service is open on the map, while the route is "mapa", or
     * while the app is in the foreground on "home".
     */
    fun debeSuprimirOverlay(): Boolean =
        MapaGlobalState.servicioActivo.value != null ||
                PantallaActual.ruta.value == "mapa" ||
                (AppStateManager.estaEnForeground && PantallaActual.ruta.value == "home")

    /**
     * If the service instance is live it is closed directly. Otherwise the service is started with
     * the "cerrar" extra.
     */
    private fun cerrarOverlayRapido(context: Context) {
        val servicio = FloatingService.instancia
        if (servicio != null) {
            servicio.cerrarInmediato()
        } else {
            iniciarFloatingService(context, cerrar = true)
        }
    }

    @Synchronized
    fun encolar(context: Context, servicio: ServicioPendiente) {

        // Messages from GEODRIVER are never tested as echoes, because their text contains the same
        // phrases the bot sends.
        if (servicio.appOrigen != "GEODRIVER" && esEcoDelPropioBot(servicio.mensajeOriginal)) {
            android.util.Log.d("COLA_SERVICIOS", "🔁 Eco del propio bot ignorado")
            return
        }
        // Duplicates by order number are checked against the live queue only, not against cards
        // still shown.
        if (servicio.numeroOrden.isNotEmpty() &&
            cola.any { it.numeroOrden == servicio.numeroOrden }) {
            android.util.Log.d("COLA_SERVICIOS", "Duplicado ignorado: #${servicio.numeroOrden}")
            return
        }

        // Radar: "distancia" compares the route's km, every other mode the minutes. Outside it, a
        // request is queued only with "Mostrar todos", and then without alert.
        val dentroDelRadar = if (MessageProcessor.radarModo == "distancia") servicio.distancia <= MessageProcessor.radarDistanciaKm
            else servicio.tiempoMinutos <= MessageProcessor.radarTiempoMinutos
        if (!dentroDelRadar && !MessageProcessor.mostrarTodos) return

        val ahora = System.currentTimeMillis()
        // Stale keys are pruned before the check, so only keys seen in the last 20 000 ms can
        // block a service.
        ecosRecientes.entries.removeAll { ahora - it.value > VENTANA_ANTIECO_MS }
        val claveEco = servicio.barrio.trim().lowercase()
        // A service without an order number is dropped if the same neighbourhood key was seen in
        // the last 20 s. The key is trimmed and lowercased, so " Centro " and "centro" collide.
        if (servicio.numeroOrden.isEmpty() && ecosRecientes.containsKey(claveEco)) {
            android.util.Log.d("COLA_SERVICIOS", "🔁 Duplicado por barrio ignorado: ${servicio.barrio}")
            return
        }
        // This is recorded for numbered services too. An unnumbered service from the same
        // neighbourhood within 20 s is then dropped.
        ecosRecientes[claveEco] = ahora

        cola.add(servicio)
        android.util.Log.d("COLA_SERVICIOS", "✅ Encolado: ${servicio.barrio}")
        notificarColaFlow()
        // Agregar tarjeta con hora de llegada para la lógica amarillo→gris→eliminada
        _tarjetasFlow.value = _tarjetasFlow.value + TarjetaServicio(servicio, System.currentTimeMillis())
        iniciarTickerTarjetas()

        // One wake lock covers a whole non-empty stretch of the queue. The 15 s timeout releases
        // it by itself even if services stay queued.
        if (wakeLock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "geodriver:servicio")
            wakeLock?.acquire(15_000L)
            android.util.Log.d("COLA_SERVICIOS", "⚡ WakeLock adquirido")
        }

        // Auto-eliminación adaptada al canal: 45s primario / 5 min bot
        Handler(Looper.getMainLooper()).postDelayed({
            autoEliminarServicio(context, servicio)
        }, ventanaAccionMs(servicio))

        // The sound or vibration alert is emitted only while the driver is available, and only
        // inside the radar.
        if (MessageProcessor.disponible && dentroDelRadar) {
            AlertManager.emitirAlerta(
                context   = context,
                barrio    = servicio.barrio,
                distancia = servicio.distancia,
                premium   = servicio.esPremium
            )
            NotificationHelper.showNotification(context, servicio)
        }

        // ── Navegación automática al Mapa para servicios muy cercanos ──────────────
        // Si no hay mapa abierto y hay un servicio a ≤ 1.5 km → abrir mapa directo
        val enForeground = AppStateManager.estaEnForeground
        val disponible = MessageProcessor.disponible
        // This is true when no service is active on the map and the current route is not "mapa".
        val mapaVisible = MapaGlobalState.servicioActivo.value == null &&
                          PantallaActual.ruta.value != "mapa"
        // A distance of 0.0 never opens the map; 1.5 km does, 1.6 km does not. Returning here
        // skips both the overlay and its suppression log.
        if (servicio.distancia > 0.0 &&
            servicio.distancia <= DISTANCIA_APERTURA_MAPA_KM &&
            enForeground && disponible && mapaVisible) {
            android.util.Log.d("COLA_SERVICIOS", "🗺️ Servicio muy cercano (${servicio.distancia} km) — mapa directo")
            MapaGlobalState.solicitarAbrirMapa(servicio)
            return
        }
        // ───────────────────────────────────────────────────────────────────────────

        if (!debeSuprimirOverlay()) {
            android.util.Log.d("COLA_SERVICIOS", "Mostrando overlay flotante")
            actualizarOverlay(context)
        } else {
            android.util.Log.d("COLA_SERVICIOS", "📵 Overlay suprimido — conductor viendo mapa o tarjetas de Home")
        }
    }

    @Synchronized
    fun autoEliminarServicio(context: Context, servicio: ServicioPendiente) {
        // Timers posted by encolar are never cancelled. This check makes a late timer do nothing
        // once the service has been taken, rejected or cleared.
        if (!cola.contains(servicio)) return

        cola.remove(servicio)
        android.util.Log.d("COLA_SERVICIOS", "⏱ Auto-eliminado por tiempo: ${servicio.barrio}")
        notificarColaFlow()

        // Si este servicio tiene el mapa abierto → cerrarlo
        val servicioEnMapa = MapaGlobalState.servicioActivo.value
        // The map is closed when it shows this very instance or a service with the same non-empty
        // order number.
        if (servicioEnMapa != null &&
            (servicioEnMapa === servicio ||
             (servicio.numeroOrden.isNotEmpty() &&
              servicioEnMapa.numeroOrden == servicio.numeroOrden))) {
            android.util.Log.d("COLA_SERVICIOS", "Cerrando mapa - el servicio expiro")
            MapaGlobalState.setServicio(null)
        }
        // Si tenía solicitud de mapa pendiente, cancelarla
        MapaGlobalState.consumirSolicitudAbrirMapa()

        // Auto-eliminación por silencio del conductor: cuenta como timeout
        ContadorDiario.registrarTimeout()

        // The date is taken on the calling thread; only the database insert runs on IO, with its
        // own time formatter, since sdfHora is not safe across threads.
        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        CoroutineScope(Dispatchers.IO).launch {
            GeoDriverDatabase.getInstance(context)
                .carreraDao()
                .insertar(
                    CarreraEntity(
                        0,
                        barrio = servicio.barrio,
                        hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                        fecha = fecha,
                        km = "${String.format("%.1f", servicio.distancia)} km",
                        tomado = false,
                        0L,
                        duenoTelefono = TokenManager.duenoDatos(context)
                    )
                )
        }

        val intent = Intent("com.example.geodriver.CONTADOR_UPDATE")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)

        // Only when the queue empties does this release the wake lock, stop the alert, restore
        // availability (unless a taken service is in course) and close the overlay.
        if (cola.isEmpty()) {
            // The 15 s timeout may have released the lock already; releasing it again would throw.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            android.util.Log.d("COLA_SERVICIOS", "⚡ WakeLock liberado")
            AlertManager.detener()
            // Liberar disponible solo si no queda un servicio tomado activo
            if (!ServicioEnCursoManager.hayServicioEnCurso()) {
                MessageProcessor.disponible = true
            }
            cerrarOverlayRapido(context)
        } else {
            if (!debeSuprimirOverlay()) {
                actualizarOverlay(context)
            }
        }
    }

    /**
     * Availability is cleared first, before any claim result is known.
     */
    fun tomarServicioInterno(context: Context, servicio: ServicioPendiente) {
        MessageProcessor.disponible = false
        ContadorDiario.registrarTomado(servicio.distancia)

        historialEnMemoria.add(
            ItemHistorial(
                barrio = servicio.barrio,
                hora = sdfHora.format(Date()),
                km = "${String.format("%.1f", servicio.distancia)} km",
                tomado = true
            )
        )

        AlertManager.detener()

        // ── LÓGICA DE SOLICITUDES PROPIAS + MULTIAPPS ──────────
        // Si viene autorizado por la Central, lo pasamos a "tomada" y abrimos el chat
        if (servicio.appOrigen == "GEODRIVER") {
            android.util.Log.d("COLA_SERVICIOS", "Tomando solicitud propia ID: ${servicio.solicitudId}")
            
            // For GEODRIVER requests the claim runs on IO, but the broadcasts, queue clearing and
            // card removal below run at once, without waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                val conductorIdReal = TokenManager.conductorId(context)
                val telEncontrado = SolicitudesSync.tomar(servicio.solicitudId, conductorIdReal)
                
                kotlinx.coroutines.withContext(Dispatchers.Main) {
                    // Only null means the claim failed: availability is restored and no service is
                    // marked in course. A blank phone is taken and in course, without the WhatsApp greeting.
                    if (telEncontrado != null && telEncontrado.isBlank()) {
                        ServicioEnCursoManager.marcarEnCurso(servicio)
                    } else if (telEncontrado != null) {
                        
                        Toast.makeText(context, "Asignado. Abriendo WhatsApp...", Toast.LENGTH_SHORT).show()
                        
                        // Abrir directo WhatsApp hacia el celular usando api.whatsapp.com
                        try {
                            // Only digits are kept, so "+1 (555) 010-2030" becomes "15550102030".
                            val numLimpio = telEncontrado.filter { it.isDigit() }

                            // Datos del conductor
                            PerfilConductor.asegurarCargado(context)
                            val nombreCond = PerfilConductor.nombre.trim().uppercase()
                            // This keeps the last three digits of the plate: "ABC123" becomes
                            // "123".
                            val placaCond  = PerfilConductor.placa.filter { it.isDigit() }.takeLast(3)
                            val colorCond  = PerfilConductor.color.trim().uppercase()

                            // Placa primero
                            val lineaConductor = listOfNotNull(
                                placaCond.takeIf { it.isNotEmpty() }?.let { "Placa $it" },
                                nombreCond.takeIf { it.isNotEmpty() },
                                colorCond.takeIf { it.isNotEmpty() }
                            ).joinToString(" / ")

                            // Cada línea con *_ al inicio y _* al final
                            val mensaje = buildString {
                                append("👋 *_¡Hola! Buen día._*\n")
                                append("🚘 *_Soy tu conductor, estoy en camino:_*\n")
                                if (lineaConductor.isNotEmpty()) append("*_${lineaConductor}_*\n")
                                append("📍 *_Envíame tu ubicación o dirección exacta para llegar hasta ti._*\n")
                                append("⏱️ *_Llegaré aproximadamente en 5 a 8 minutos._*\n")
                                append("🎫 *_Código: #${servicio.numeroOrden}_*\n")
                                append("✅ _Tramo._")
                            }

                            // The message is encoded so that line breaks, emoji, '#' and '&'
                            // survive as one query parameter.
                            val codificado = android.net.Uri.encode(mensaje)
                            val url = "https://api.whatsapp.com/send?phone=$numLimpio&text=$codificado"

                            val intentWA = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                            intentWA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intentWA)

                            // The service is marked in course only after WhatsApp was launched. If
                            // startActivity throws, it stays unmarked.
                            ServicioEnCursoManager.marcarEnCurso(servicio)
                        } catch (e: Exception) {
                            Toast.makeText(context, "No tienes WhatsApp instalado", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error: Otro conductor lo tomó o falló la red", Toast.LENGTH_LONG).show()
                        TaximetroEngine.registrarResultadoServicio(servicio.barrio, EstadoServicio.OTRO_LO_TOMO)
                        TaximetroEngine.registrarServicioTomado(null, null)
                        ServicioEnCursoManager.limpiar()
                        MessageProcessor.disponible = true
                    }
                }
            }

            val intentEstado = Intent("com.example.geodriver.ESTADO_CAMBIO")
            intentEstado.setPackage(context.packageName)
            context.sendBroadcast(intentEstado)
            
            val intentContador = Intent("com.example.geodriver.CONTADOR_UPDATE")
            intentContador.setPackage(context.packageName)
            context.sendBroadcast(intentContador)
            
            // Registrar el servicio activo para que el motor pueda cerrar la carrera
            TaximetroEngine.registrarServicioTomado(servicio.numeroOrden, servicio.barrio)
            
            // Taking a service empties the whole queue, not just this entry. Only this service's
            // card is removed here; other cards stay until the ticker expires them.
            limpiarCola()
            notificarColaFlow()
            quitarTarjeta(servicio)
            return
        }

        val intentEstado = Intent("com.example.geodriver.ESTADO_CAMBIO")
        intentEstado.setPackage(context.packageName)
        context.sendBroadcast(intentEstado)
        
        val intentContador = Intent("com.example.geodriver.CONTADOR_UPDATE")
        intentContador.setPackage(context.packageName)
        context.sendBroadcast(intentContador)

        // Registrar el servicio activo para que el motor pueda cerrar la carrera
        TaximetroEngine.registrarServicioTomado(servicio.numeroOrden, servicio.barrio)

        ServicioEnCursoManager.marcarEnCurso(servicio)

        limpiarCola()
        notificarColaFlow()
        quitarTarjeta(servicio)
    }

    internal fun rechazarServicioInterno(context: Context, servicio: ServicioPendiente) {
        ContadorDiario.registrarRechazado()

        historialEnMemoria.add(
            ItemHistorial(
                barrio = servicio.barrio,
                hora = sdfHora.format(Date()),
                km = "${String.format("%.1f", servicio.distancia)} km",
                tomado = false
            )
        )

        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        CoroutineScope(Dispatchers.IO).launch {
            GeoDriverDatabase.getInstance(context).carreraDao().insertar(
                CarreraEntity(
                    0,
                    barrio = servicio.barrio,
                    hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                    fecha = fecha,
                    km = "${String.format("%.1f", servicio.distancia)} km",
                    tomado = false,
                    0L,
                    duenoTelefono = TokenManager.duenoDatos(context)
                )
            )
        }

        AlertManager.detener()

        val intentContador = Intent("com.example.geodriver.CONTADOR_UPDATE")
        intentContador.setPackage(context.packageName)
        context.sendBroadcast(intentContador)

        // This closes the overlay when the queue empties, otherwise it refreshes the overlay
        // unless it is suppressed.
        removerServicio(servicio, context)
        quitarTarjeta(servicio)
    }

    @Synchronized
    private fun actualizarOverlay(context: Context) {
        // The service is never started for an empty queue.
        if (cola.isEmpty()) return

        // Notificar al FloatingService que hay nuevo servicio
        iniciarFloatingService(context, actualizarVista = true)
    }

    @Synchronized
    fun refrescarOverlaySiHayPendientes(context: Context) {
        if (cola.isNotEmpty()) actualizarOverlay(context)
    }

    @Synchronized
    fun removerServicio(servicio: ServicioPendiente, context: Context) {
        cola.remove(servicio)
        notificarColaFlow()
        if (cola.isEmpty()) {
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            cerrarOverlayRapido(context)
        } else {
            if (!debeSuprimirOverlay()) {
                actualizarOverlay(context)
            }
        }
    }

    /**
     * This does not publish the change; callers follow it with notificarColaFlow.
     */
    fun limpiarCola() {
        cola.clear()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    /**
     * The match runs on lowercased text and lists both accented and unaccented spellings.
     */
    private fun esEcoDelPropioBot(mensaje: String): Boolean {
        if (mensaje.isBlank()) return false
        val msg = mensaje.lowercase()
        return msg.contains("transporte privado para ti") ||
                msg.contains("codigo de servicio") ||
                msg.contains("código de servicio") ||
                msg.contains("el conductor se comunicara contigo") ||
                msg.contains("el conductor se comunicará contigo") ||
                msg.contains("servicio cancelado") ||
                msg.contains("no conseguimos conductor") ||
                msg.contains("soy tu conductor, estoy en camino")
    }

    /**
     * Retira silenciosamente la tarjeta de un servicio por número de orden
     * cuando el servicio ya no está vivo.
     *
     * Solo quita la tarjeta — no emite alerta, no cuenta como rechazo,
     * no toca el historial.
     */
    @Synchronized
    fun quitarTarjetaPorCodigo(codigo: String) {
        if (codigo.isBlank()) return
        // The size is compared only to decide whether to log.
        val antes = _tarjetasFlow.value.size
        _tarjetasFlow.value = _tarjetasFlow.value.filter { it.servicio.numeroOrden != codigo }
        if (_tarjetasFlow.value.size < antes) {
            android.util.Log.d("COLA_SERVICIOS", "🧹 Tarjeta #$codigo retirada — ya no está viva")
        }
    }

    /**
     * Saca silenciosamente un servicio de la cola por número de orden
     * cuando el servicio ya no está vivo.
     *
     * Lo quita de la cola y cierra o refresca el overlay según corresponda.
     */
    @Synchronized
    fun quitarDeColaPorCodigo(context: Context, codigo: String) {
        if (codigo.isBlank()) return
        // Only the first match is removed. encolar already blocks duplicate order numbers in the
        // queue.
        val servicio = cola.firstOrNull { it.numeroOrden == codigo } ?: return
        android.util.Log.d("COLA_SERVICIOS", "🧹 Sacando de la cola #$codigo — ya no está viva")
        removerServicio(servicio, context)
    }

    private fun iniciarFloatingService(context: Context, cerrar: Boolean = false, actualizarVista: Boolean = false) {
        val intentFloating = Intent(context, FloatingService::class.java)
        if (cerrar) intentFloating.putExtra("cerrar", true)
        if (actualizarVista) intentFloating.putExtra("actualizar_vista", true)
        // From Android O, a service started this way must call startForeground shortly or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentFloating)
        } else {
            context.startService(intentFloating)
        }
        android.util.Log.d("COLA_SERVICIOS", "FloatingService intent → cerrar=$cerrar actualizar=$actualizarVista")
    }

    /**
     * El conductor rechaza un servicio desde la Lista Pública del HUD.
     * - Cuenta como rechazado y queda en el historial.
     * - Detiene la alerta.
     * - Lo saca de la cola.
     */
    fun rechazarDesdeMapaPublico(context: Context, servicio: ServicioPendiente) {
        ContadorDiario.registrarRechazado()

        historialEnMemoria.add(
            ItemHistorial(
                barrio = servicio.barrio,
                hora = sdfHora.format(Date()),
                km = "${String.format("%.1f", servicio.distancia)} km",
                tomado = false
            )
        )

        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        CoroutineScope(Dispatchers.IO).launch {
            GeoDriverDatabase.getInstance(context).carreraDao().insertar(
                CarreraEntity(
                    0,
                    barrio = servicio.barrio,
                    hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                    fecha = fecha,
                    km = "${String.format("%.1f", servicio.distancia)} km",
                    tomado = false,
                    0L,
                    duenoTelefono = TokenManager.duenoDatos(context)
                )
            )
        }

        AlertManager.detener()

        cola.remove(servicio)
        notificarColaFlow()

        val intentContador = Intent("com.example.geodriver.CONTADOR_UPDATE")
        intentContador.setPackage(context.packageName)
        context.sendBroadcast(intentContador)
    }

    /**
     * Cierra el overlay si el conductor ya está en Home/Mapa o tiene el mapa
     * abierto y quedan servicios en la cola.
     */
    @Synchronized
    fun ocultarOverlaySiCorresponde(context: Context) {
        // Being on "mapa" counts as being on Home here.
        val enHome = AppStateManager.estaEnForeground && 
            (PantallaActual.ruta.value == "home" || PantallaActual.ruta.value == "mapa")
        val conMapaAbierto = MapaGlobalState.servicioActivo.value != null
        if ((enHome || conMapaAbierto) && cola.isNotEmpty()) {
            android.util.Log.d("COLA_SERVICIOS", "📵 Ocultando overlay ya visible — conductor ya está en Home/Mapa")
            cerrarOverlayRapido(context)
        }
    }
}
