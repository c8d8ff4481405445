/*
 * Floats a small draggable overlay over other apps that shows the running taximeter fare during a
 * trip, or the driver's status otherwise, and brings the main activity forward on a tap or long
 * press. onCreate adds the view hidden, then keeps its content current from two sources: a
 * main-thread coroutine collecting TaximetroEngine.estado, and a broadcast receiver for a
 * state-change action plus app foreground and background actions. Only a background broadcast
 * while ConexionManager.estaConectado makes it visible. A foreground broadcast or a refresh while
 * disconnected hides it. onDestroy tears down the collector, pending long press, receiver and
 * overlay window.
 */
package com.example.geodriver.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.geodriver.R
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BurbujaService : Service() {

    private lateinit var burbujaView: View
    private lateinit var windowManager: WindowManager
    private lateinit var params: WindowManager.LayoutParams

    /**
     * Window position captured at ACTION_DOWN; each move adds the finger's raw offset to it, e.g.
     * down at rawX 100 with x 0, move to rawX 150, so x becomes 50.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Set once the finger travels over 10 px on either axis; it blocks both the long press and the
     * tap from opening the app.
     */
    private var estaDragging = false

    /**
     * Runs on the main looper, so the long-press runnable executes on the same thread as the touch
     * events that cancel it.
     */
    private val handlerLong = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null

    /**
     * Main dispatcher, so view updates triggered by the state collector happen on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var observerJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        instancia = this
        Log.d("BURBUJA", "Burbuja iniciada")

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        burbujaView = LayoutInflater.from(this).inflate(R.layout.burbuja_layout, null)

        // TYPE_APPLICATION_OVERLAY draws above other apps. FLAG_NOT_FOCUSABLE leaves key input and
        // focus with the windows behind the bubble.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // With a top-start gravity, x and y are plain offsets from the top-left corner, which is
        // what the drag arithmetic assumes.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        params.y = 300

        windowManager.addView(burbujaView, params)

        // Starts hidden. actualizarBurbuja never sets VISIBLE, so the bubble appears only through
        // mostrarBurbuja.
        burbujaView.visibility = View.GONE

        actualizarBurbuja()
        registrarReceiver()

        // Every emitted taximeter state triggers a full refresh; the job is kept so onDestroy can
        // stop collecting.
        observerJob = scope.launch {
            TaximetroEngine.estado.collect {
                actualizarBurbuja()
            }
        }

        burbujaView.setOnTouchListener { _, event ->
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    estaDragging = false
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY

                    // Pulsación larga sin arrastrar abre la app
                    longPressRunnable = Runnable {
                        if (!estaDragging) {
                            abrirApp()
                        }
                    }
                    // If no move past the threshold or lift cancels it within 600 ms, the runnable
                    // opens the app.
                    handlerLong.postDelayed(longPressRunnable!!, 600)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(event.rawX - initialTouchX)
                    val dy = Math.abs(event.rawY - initialTouchY)

                    if (dx > 10 || dy > 10) {
                        estaDragging = true
                        longPressRunnable?.let { handlerLong.removeCallbacks(it) }
                    }

                    // The window follows the finger even below the drag threshold, so small
                    // jitters still move it slightly.
                    params.x = initialX + (event.rawX - initialTouchX).toInt()
                    params.y = initialY + (event.rawY - initialTouchY).toInt()
                    windowManager.updateViewLayout(burbujaView, params)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Lifting the finger always cancels a long press that has not fired yet.
                    longPressRunnable?.let { handlerLong.removeCallbacks(it) }
                    val dx = Math.abs(event.rawX - initialTouchX)
                    val dy = Math.abs(event.rawY - initialTouchY)
                    // A tap opens the app only if the finger stays under 10 px on both axes, never
                    // crossed the drag threshold and lifts before the 600 ms long press, which has
                    // already opened it.
                    if (dx < 10 && dy < 10 && !estaDragging && event.eventTime - event.downTime < 600) {
                        alTocarBurbuja()
                    }
                    true
                }

                else -> false
            }
        }
    }


    /**
     * Notifies ServicioEnCursoManager before launching the activity. NEW_TASK is needed because a
     * Service context has no task. SINGLE_TOP and REORDER_TO_FRONT reuse an existing MainActivity
     * instead of stacking a new one. Failures are only logged.
     */
    private fun abrirApp() {
        try {
            Log.d("BURBUJA", "🔵 Toque en burbuja detectado, iniciando abrirApp()")
            ServicioEnCursoManager.solicitarAbrirServicio()
            Log.d("BURBUJA", "🔵 solicitarAbrirServicio() llamado")
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            startActivity(intent)
            Log.d("BURBUJA", "🟢 startActivity(MainActivity) ejecutado sin excepcion")
        } catch (e: Exception) {
            Log.e("BURBUJA", "🔴 Error abriendo app: ${e.message}")
        }
    }

    /**
     * instancia is set in onCreate and cleared in onDestroy, giving other code access to the
     * running service in between.
     */
    companion object {
        const val ACTION_APP_FOREGROUND = "com.example.geodriver.APP_FOREGROUND"
        const val ACTION_APP_BACKGROUND = "com.example.geodriver.APP_BACKGROUND"
        var instancia: BurbujaService? = null
    }

    /**
     * Registered without export, so only broadcasts from this app and the system can reach it;
     * every action it handles ends in one of the three view methods below.
     */
    private val estadoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.example.geodriver.ESTADO_CAMBIO" -> {
                    actualizarBurbuja()
                }
                ACTION_APP_FOREGROUND -> {
                    ocultarBurbuja()
                }
                ACTION_APP_BACKGROUND -> {
                    // Solo mostrar si está conectado
                    if (ConexionManager.estaConectado) mostrarBurbuja()
                }
            }
        }
    }

    private fun registrarReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.example.geodriver.ESTADO_CAMBIO")
            addAction(ACTION_APP_FOREGROUND)
            addAction(ACTION_APP_BACKGROUND)
        }
        // From API 33 the platform method takes the export flag directly; older versions go
        // through ContextCompat with the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                estadoReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                this,
                estadoReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * A tap and a long press lead to the same result.
     */
    private fun alTocarBurbuja() {
        abrirApp()
    }

    /**
     * Chooses one of three displays. While the meter is running or paused, it shows the fare in 34
     * sp with a green dot. Otherwise, if MessageProcessor.disponible is true, it shows
     * "Disponible" with a green dot, or else "En carrera" with a red dot. Visibility is left
     * unchanged except for hiding while disconnected.
     */
    fun actualizarBurbuja() {
        try {
            // 1. Sin conexión → ocultar y salir
            if (!ConexionManager.estaConectado) {
                ocultarBurbuja()
                return
            }

            val txtBurbuja   = burbujaView.findViewById<TextView>(R.id.txtBurbuja)
            val indicadorEstado = burbujaView.findViewById<View>(R.id.indicadorEstado)
            // 2. Leer estado directo del TaximetroEngine
            val estadoTaximetro = TaximetroEngine.estado.value

            if (estadoTaximetro.estado == EstadoTaximetro.EN_CARRERA ||
                estadoTaximetro.estado == EstadoTaximetro.EN_PAUSA) {

                val valor = estadoTaximetro.valorTotal
                // Negative totals clamp to 0 and decimals are truncated. For example, 12345.6
                // becomes 12345, then "12,345" under a comma-grouping locale, then "12.345" after
                // the replace.
                val valorFormateado = "%,d".format(Math.max(valor, 0.0).toLong())
                    .replace(",", ".")

                txtBurbuja.text = "\$${valorFormateado}"
                txtBurbuja.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
                indicadorEstado.setBackgroundResource(R.drawable.burbuja_dot_verde)

                Log.d("BURBUJA", "💰 Precio burbuja: \$${valorFormateado}")

            } else if (MessageProcessor.disponible) {
                txtBurbuja.text = "Disponible"
                txtBurbuja.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                indicadorEstado.setBackgroundResource(R.drawable.burbuja_dot_verde)

            } else {
                txtBurbuja.text = "En carrera"
                txtBurbuja.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                indicadorEstado.setBackgroundResource(R.drawable.burbuja_dot_rojo)
            }

        } catch (e: Exception) {
            Log.e("BURBUJA", "Error actualizando: ${e.message}")
        }
    }

    /**
     * Refreshes right after showing, so with no connection the bubble is hidden again at once.
     */
    fun mostrarBurbuja() {
        try {
            burbujaView.visibility = View.VISIBLE
            actualizarBurbuja()
            Log.d("BURBUJA", "Burbuja visible")
        } catch (e: Exception) {
            Log.e("BURBUJA", "Error mostrando: ${e.message}")
        }
    }

    /**
     * GONE keeps the overlay window attached but takes no space, so showing it later needs no
     * re-adding.
     */
    fun ocultarBurbuja() {
        try {
            burbujaView.visibility = View.GONE
            Log.d("BURBUJA", "Burbuja oculta")
        } catch (e: Exception) {
            Log.e("BURBUJA", "Error ocultando: ${e.message}")
        }
    }

    /**
     * Not bindable; it works only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        instancia = null
        observerJob?.cancel()
        longPressRunnable?.let { handlerLong.removeCallbacks(it) }
        // Unregistering a receiver that is not registered throws, hence the swallowed exception.
        try { unregisterReceiver(estadoReceiver) } catch (_: Exception) {}
        // windowManager is assigned before burbujaView in onCreate, so this guard also covers it.
        if (::burbujaView.isInitialized) windowManager.removeView(burbujaView)
    }
}
