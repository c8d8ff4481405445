/*
 * Shows a window over other apps that lists up to three pending service requests from the shared
 * FloatingServiceQueue, each as a card with take, map and reject buttons. onCreate puts the
 * service in the foreground, checks the overlay permission and adds the inflated layout to the
 * WindowManager once. onStartCommand only decides whether to stop or to redraw the cards, because
 * the intents carry no request data. The button handlers hand the take and reject logic to the
 * queue and silence AlertManager; take and map also stop the service. The overlayAgregado flag
 * links onCreate, cerrarInmediato and onDestroy so that the view is removed only while it is
 * attached.
 */
package com.example.geodriver.services

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.geodriver.R
import com.example.geodriver.core.AlertManager
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.MapaEventBroadcast
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.TipoExtra
import com.example.geodriver.ui.MainActivity
import com.example.geodriver.ui.MapaGlobalState

class FloatingService : Service() {

    /**
     * windowManager and floatView stay null when the permission is missing or inflation fails,
     * which is why every removal goes through safe calls.
     */
    private var windowManager: WindowManager? = null
    private var floatView: View? = null
    /**
     * dibujarTarjetas clears and refills this container on each redraw, and it draws nothing while
     * the container is null.
     */
    private var contenedorServicios: LinearLayout? = null
    /**
     * This is true only between a successful addView and the first removal. It keeps removeView
     * from being called for a view that is not attached, which WindowManager rejects with an
     * exception.
     */
    private var overlayAgregado = false

    private val timeoutHandler = Handler(Looper.getMainLooper())

    companion object {
        const val ACTION_CONTADOR_UPDATE  = "com.example.geodriver.CONTADOR_UPDATE"
        const val ACTION_ESTADO_CAMBIO    = "com.example.geodriver.ESTADO_CAMBIO"
        // Each card's countdown ring gets this value, so every drawn card counts down 15 seconds
        // from the moment it is created.
        const val TIMEOUT_MS              = 15000L

        // This holds the live instance from onCreate until onDestroy, so code outside the service
        // can reach it, for example to call cerrarInmediato. Null means no instance is alive.
        var instancia: FloatingService? = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // It is assigned before the permission check, so even an instance that stops itself is
        // published briefly; onDestroy resets it.
        instancia = this

        // 🔥 startForeground() en TODAS las versiones de Android
        try {
            val channelId = "geodriver_overlay"
            // Notification channels exist only from API 26, so the channel is created only there;
            // older versions build the notification without one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    channelId, "Servicios entrantes",
                    android.app.NotificationManager.IMPORTANCE_LOW
                ).apply { setShowBadge(false) }
                (getSystemService(android.app.NotificationManager::class.java))
                    .createNotificationChannel(channel)
            }

            val notification = androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setContentTitle("Servicio entrante")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(false)
                .setSilent(true)
                .build()

            // En Android 10+ se indica el tipo de servicio en primer plano
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // From API 29 the three-argument overload also declares the foreground service
                // type; 9002 is the notification id used in both branches.
                startForeground(9002, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(9002, notification)
            }
        } catch (e: Exception) {
            // A failed startForeground is only logged, and the overlay is still attempted below.
            android.util.Log.e("FLOATING_SERVICE", "Error startForeground: ${e.message}")
            // Continuamos igual
        }

        // 🔥 Sin permiso → detener limpio
        if (!android.provider.Settings.canDrawOverlays(this)) {
            android.util.Log.e("FLOATING_SERVICE", "❌ Sin permiso de overlay — deteniendo servicio")
            // Returning here leaves overlayAgregado false, so onDestroy does not try to remove a
            // view that was never added.
            stopSelf()
            return
        }

        try {
            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

            // The view is inflated with no parent because the WindowManager attaches its root, not
            // a ViewGroup.
            floatView = LayoutInflater.from(this)
                .inflate(R.layout.floating_layout, null)

            contenedorServicios = floatView?.findViewById(R.id.contenedorServicios)

            val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; TYPE_PHONE is
                // used only on older versions.
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE

            // The window spans the full width and is as tall as its content. NOT_FOCUSABLE leaves
            // key input with the app underneath, NOT_TOUCH_MODAL passes touches outside the window
            // through to it, and SHOW_WHEN_LOCKED with TURN_SCREEN_ON lets the cards appear over
            // the lock screen.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                tipo,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                x = 0
                // With TOP|START gravity, x=0 and y=80 place the window's top edge 80 px below the
                // top of the screen.
                y = 80
            }

            // If addView throws, for example after the permission is revoked, the catch stops the
            // service while overlayAgregado is still false.
            windowManager?.addView(floatView, params)
            overlayAgregado = true
            android.util.Log.d("FLOATING_SERVICE", "✅ Vista overlay creada en onCreate()")

        } catch (e: Exception) {
            android.util.Log.e("FLOATING_SERVICE", "❌ Error creando overlay: ${e.message}")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 🔥 Los intents solo gestionan el ciclo de vida del servicio;
        // los datos se leen de la cola compartida.
        val cerrar  = intent?.getBooleanExtra("cerrar", false) ?: false
        // When the system restarts a START_STICKY service it may pass a null intent; both flags
        // then default to false, so the service neither stops nor redraws.
        val actualizar = intent?.getBooleanExtra("actualizar_vista", false) ?: false

        android.util.Log.d("FLOATING_SERVICE", "🔔 onStartCommand: cerrar=$cerrar actualizar=$actualizar")

        // cerrar takes priority over actualizar. START_NOT_STICKY keeps the system from recreating
        // the service after this stop.
        if (cerrar) { stopSelf(); return START_NOT_STICKY }
        if (actualizar) dibujarTarjetas()

        return START_STICKY
    }

    // ── Dibuja las tarjetas de la cola compartida ─────────────────────────
    private fun dibujarTarjetas() {
        // Each call throws away the old cards and their listeners and rebuilds everything from a
        // fresh snapshot of the queue.
        android.util.Log.d("FLOATING_SERVICE", "🎨 dibujarTarjetas() LLAMADA")

        // 🔥 Verificación final antes de dibujar
        if (FloatingServiceQueue.debeSuprimirOverlay()) {
            // This is checked before any view is touched. When the queue says the overlay must be
            // suppressed, the window is removed at once instead of waiting for onDestroy.
            android.util.Log.d("FLOATING_SERVICE", "📵 Suprimido en verificación final — cerrando sin dibujar")
            cerrarInmediato()
            return
        }

        val cont = contenedorServicios ?: run {
            android.util.Log.e("FLOATING_SERVICE", "❌ contenedorServicios es null — no se dibuja nada")
            return
        }

        // The container is cleared first, so an empty queue leaves no stale cards while the
        // service stops.
        cont.removeAllViews()

        // Leer la cola directamente
        val cola = FloatingServiceQueue.cola.toList()

        // toList iterates a copy, so queue changes made by the button handlers do not affect this
        // loop. An empty copy stops the service, and onDestroy then removes the window.
        if (cola.isEmpty()) {
            android.util.Log.d("FLOATING_SERVICE", "Cola vacía — cerrando overlay")
            stopSelf()
            return
        }

        android.util.Log.d("FLOATING_SERVICE", "Dibujando ${cola.size} tarjeta(s)")

        // Only the first three entries get cards. With five queued, the last two appear only on a
        // later redraw.
        for (servicio in cola.take(3)) {
            val card = LayoutInflater.from(this).inflate(R.layout.item_servicio, cont, false)

            card.findViewById<TextView>(R.id.txtBarrio).text = servicio.barrio
            card.findViewById<TextView>(R.id.badgePremium).visibility =
                if (servicio.esPremium) View.VISIBLE else View.GONE
            // %.1f rounds to one decimal, so 2.46 becomes "2.5 km", and %.0f gives whole minutes,
            // so 7.6 becomes "~8 min". Both use the default locale, so the separator may be a
            // comma.
            card.findViewById<TextView>(R.id.txtDistancia).text = "${String.format("%.1f", servicio.distancia)} km"
            card.findViewById<TextView>(R.id.txtTiempo).text = "~${String.format("%.0f", servicio.tiempoMinutos)} min"

            // ── Número de pedido ──────────────────────────────────────────
            val txtOrden = card.findViewById<TextView>(R.id.txtOrden)
            if (servicio.numeroOrden.isNotEmpty()) {
                txtOrden.text = "#${servicio.numeroOrden}"
                txtOrden.visibility = View.VISIBLE
            } else {
                txtOrden.visibility = View.GONE
            }

            // ── Ícono origen + nombre de app ──────────────────────────────
            val iconoOrigen = card.findViewById<ImageView>(R.id.iconoOrigen)
            val txtGrupo = card.findViewById<TextView>(R.id.txtGrupo)
            // The match is case-sensitive. Any origin containing "telegram" gets the send icon;
            // every other origin gets the chat icon and the WhatsApp label unless a group name is
            // set.
            val esTelegram = servicio.appOrigen.contains("telegram")
            iconoOrigen.setImageResource(
                if (esTelegram) R.drawable.ic_geo_send else R.drawable.ic_geo_chat
            )
            txtGrupo.text = when {
                servicio.grupo.isNotEmpty() -> servicio.grupo
                esTelegram -> "Telegram"
                else -> "WhatsApp"
            }

            // ── Extras — chips con emoji ──────────────────────────────────
            val contenedorExtras = card.findViewById<LinearLayout>(R.id.contenedorExtras)
            // With no extras the row is hidden (GONE), so it takes no space in the card.
            if (servicio.extras.isNotEmpty()) {
                contenedorExtras.visibility = View.VISIBLE
                contenedorExtras.removeAllViews()
                agregarExtrasEnFilas(contenedorExtras, servicio)
            } else {
                contenedorExtras.visibility = View.GONE
            }

            // ── Mensaje original expandible ───────────────────────────────
            val txtMensaje = card.findViewById<TextView>(R.id.txtMensaje)
            val iconoExpandir = card.findViewById<TextView>(R.id.iconoExpandir)
            val filaMensaje = card.findViewById<LinearLayout>(R.id.filaMensaje)

            if (servicio.mensajeOriginal.isNotEmpty()) {
                txtMensaje.text = servicio.mensajeOriginal
                txtMensaje.visibility = View.VISIBLE
                iconoExpandir.visibility = View.VISIBLE

                // Starts collapsed (1 line)
                txtMensaje.maxLines = 1
                // Each card's listener captures its own expandido, so cards toggle independently;
                // Int.MAX_VALUE removes the line limit.
                var expandido = false
                filaMensaje.setOnClickListener {
                    expandido = !expandido
                    txtMensaje.maxLines = if (expandido) Int.MAX_VALUE else 1
                    iconoExpandir.text = if (expandido) "⌃" else "⌄"
                }
            } else {
                txtMensaje.visibility = View.GONE
                iconoExpandir.visibility = View.GONE
            }

            // Botones
            card.findViewById<Button>(R.id.btnTomar).setOnClickListener {
                // servicio is captured per loop iteration, so each button acts on its own card's
                // request.
                tomarServicio(servicio)
            }

            card.findViewById<ImageButton>(R.id.btnVerMapa).setOnClickListener {
                android.util.Log.d("BTN_VER_MAPA", "🗺️ BOTÓN TOCADO - Servicio: ${servicio.barrio}")
                verMapa(servicio)
            }

            card.findViewById<Button>(R.id.btnRechazar).setOnClickListener {
                // Unlike take, reject neither calls stopSelf nor redraws here, so the overlay
                // stays open until something else closes or redraws it.
                rechazarServicio(servicio)
            }

            cont.addView(card)

            // Iniciar anillo de cuenta regresiva
            val anillo = card.findViewById<AnilloTiempoView>(R.id.anilloTiempo)
            // Every redraw creates new cards, so the countdown restarts at TIMEOUT_MS for all
            // visible requests, including ones shown before.
            anillo.iniciarCuentaRegresiva(TIMEOUT_MS)
        }

    }

    // ── Extras en una fila: críticos primero, máximo 6 chips ─────────────
    private fun agregarExtrasEnFilas(contenedor: LinearLayout, servicio: ServicioPendiente) {
        // filter keeps the original order, so extras [X, MASCOTA, Y, URGENTE] become [MASCOTA,
        // URGENTE, X, Y]: critical ones first, each group in its own order.
        val extrasCriticos = servicio.extras.filter {
            it.tipo in listOf(TipoExtra.MASCOTA, TipoExtra.EFECTIVO, TipoExtra.BILLETE, TipoExtra.URGENTE)
        }
        val extrasNormales = servicio.extras.filter { it !in extrasCriticos }
        val todosExtras = extrasCriticos + extrasNormales

        // Una sola fila horizontal con chips de emoji
        val filaChips = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // At most six chips are drawn. With eight extras, six chips follow the critical-first
        // order and a "+2" chip is added after them.
        for (extra in todosExtras.take(6)) {
            val esCritico = extra.tipo in listOf(TipoExtra.MASCOTA, TipoExtra.EFECTIVO, TipoExtra.BILLETE, TipoExtra.URGENTE)
            val chip = crearChipIcono(extra.tipo.emoji, esCritico)
            filaChips.addView(chip)
        }

        // Contador de extras no mostrados si hay más de 6
        if (todosExtras.size > 6) {
            val resto = crearChipIcono("+${todosExtras.size - 6}", false)
            filaChips.addView(resto)
        }

        contenedor.addView(filaChips)
    }

    // Chip compacto solo con emoji
    private fun crearChipIcono(emoji: String, esCritico: Boolean): TextView {
        // The chip shows only the emoji, and esCritico picks the background color. The same margin
        // and corner radius as crearChip keep both chip styles aligned in a row.
        return TextView(this).apply {
            text = emoji
            textSize = 14f
            setPadding(12, 4, 12, 4)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(if (esCritico) "#FBE8E5" else "#F1ECFA"))
                cornerRadius = 40f
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 6 }
        }
    }

    private fun crearChip(emoji: String, texto: String, colorTexto: String = "#6B6B73", esCritico: Boolean = false): TextView {
        return TextView(this).apply {
            // An empty emoji shows the bare text. esCritico overrides colorTexto for the text and
            // also switches the background, as in crearChipIcono.
            text = if (emoji.isEmpty()) texto else "$emoji $texto"
            textSize = 10f
            setTextColor(android.graphics.Color.parseColor(if (esCritico) "#E74C3C" else colorTexto))
            setPadding(14, 5, 14, 5)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(if (esCritico) "#FBE8E5" else "#F1ECFA"))
                cornerRadius = 40f
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 6 }
        }
    }

    // ── Tomar servicio — delega lógica a FloatingServiceQueue ──────────────
    private fun tomarServicio(servicio: ServicioPendiente) {
        // The alert is stopped first, then the queue handles the request; the bubble refresh and
        // both broadcasts follow, so they reflect the updated queue.
        AlertManager.detener()
        FloatingServiceQueue.tomarServicioInterno(applicationContext, servicio)

        // Refrescar burbuja si está activa
        BurbujaService.instancia?.actualizarBurbuja()

        // Actualizar contador y estado en la app
        notificar(ACTION_CONTADOR_UPDATE)
        notificar(ACTION_ESTADO_CAMBIO)

        // The overlay closes after a take even if other requests remain queued.
        stopSelf()
    }

    // ── Rechazar servicio — delega lógica a FloatingServiceQueue ───────────
    private fun rechazarServicio(servicio: ServicioPendiente) {
        AlertManager.detener()
        FloatingServiceQueue.rechazarServicioInterno(applicationContext, servicio)
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    private fun notificar(action: String) {
        // setPackage limits delivery to receivers inside this app's own package.
        sendBroadcast(Intent(action).apply { setPackage(packageName) })
    }

    override fun onDestroy() {
        super.onDestroy()
        instancia = null
        // After cerrarInmediato has already removed the view, the flag is false, so no second
        // removeView is attempted here.
        if (overlayAgregado) {
            try { floatView?.let { windowManager?.removeView(it) } }
            catch (e: Exception) { android.util.Log.e("FLOATING_SERVICE", "Error removeView: ${e.message}") }
        }
    }

    // ── Cierre inmediato del overlay ──────────────────────────────────────
    fun cerrarInmediato() {
        // This is public and reachable through instancia. It removes the window at once and clears
        // the flag, so the onDestroy that follows stopSelf skips removal.
        if (overlayAgregado) {
            try {
                floatView?.let { windowManager?.removeView(it) }
                overlayAgregado = false
                android.util.Log.d("FLOATING_SERVICE", "⚡ Overlay cerrado de forma inmediata")
            } catch (e: Exception) {
                android.util.Log.e("FLOATING_SERVICE", "Error en cerrarInmediato: ${e.message}")
            }
        }
        stopSelf()
    }

    /**
     * The selected request is stored in MapaGlobalState and broadcast before MainActivity is
     * launched. The overlay is then stopped.
     */
    private fun verMapa(servicio: ServicioPendiente) {
        android.util.Log.d("VER_MAPA", "📍 verMapa INICIO - Servicio: ${servicio.barrio}")

        try {
            // 1. Guardar estado
            MapaGlobalState.setServicio(servicio)
            android.util.Log.d("VER_MAPA", "✅ MapaState seteado: ${servicio.barrio}")

            // 2. Enviar broadcast
            MapaEventBroadcast.enviarMapa(applicationContext, servicio)
            android.util.Log.d("VER_MAPA", "✅ Broadcast enviado")

            // 3. Lanzar MainActivity
            val intent = android.content.Intent(
                this@FloatingService,
                MainActivity::class.java
            ).apply {
                // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK;
                // without it startActivity throws.
                addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK        // Desde Service
                )
            }

            startActivity(intent)
            android.util.Log.d("VER_MAPA", "✅ Activity lanzada")

            // 4. Cerrar overlay
            stopSelf()

        } catch (e: Exception) {
            // Any failure in the steps above skips stopSelf, so the overlay stays open with its
            // cards after an error.
            android.util.Log.e("VER_MAPA", "❌ ERROR: ${e.message}")
            e.printStackTrace()
        }
    }
}
