/*
 * Runs a foreground service that starts continuous GPS and location reporting, syncs tariffs,
 * loads the radar settings into MessageProcessor, holds a partial wake lock with no timeout and
 * starts BurbujaService. onCreate must reach startForeground before any of that begins. A
 * main-looper handler rechecks the overlay permission every 30 seconds against the previous
 * snapshot and posts an alert when it flips from granted to revoked. onDestroy undoes this work
 * and then restarts the service unless cierreIntencional is set; when the flag is set, it stops
 * the bubble and clears the flag instead.
 */
package com.example.geodriver.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

import com.example.geodriver.R
import com.example.geodriver.location.GeoLocationManager
import com.example.geodriver.location.UbicacionReporter

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GeoDriverForegroundService : Service() {

    companion object {
        const val CHANNEL_ID              = "geodriver_foreground"
        const val NOTIF_ID                = 9001
        /**
         * Shared by every instance in the process. Setting it before the service is stopped
         * suppresses the auto-respawn in onDestroy, which then resets it to false so that a later
         * destruction restarts again.
         */
        var cierreIntencional: Boolean    = false
    }

    /**
     * Stays null if newWakeLock throws in onCreate, so the null-safe check in onDestroy skips the
     * release.
     */
    private var wakeLockPermanente: PowerManager.WakeLock? = null
    private val permisosHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Only a true-to-false change notifies. For example, overlay true then false posts one alert;
     * on the next check it is false then false, so no repeat until the permission is granted and
     * lost again.
     */
    private var estadoPermisoPrevio: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Reposts itself at the end of every run, so it keeps running on the main thread until
     * onDestroy removes it.
     */
    private val permisosCheckRunnable = object : Runnable {
        override fun run() {
            val actual = chequearPermisosCriticos()
            actual.forEach { (permiso, activo) ->
                if (estadoPermisoPrevio[permiso] == true && !activo) {
                    android.util.Log.w("GEODRIVER_FG", "⚠️ Permiso desactivado: $permiso")
                    mostrarNotificacionPermisoPerdido(permiso)
                }
            }
            // Replaced after the comparison, so the next run compares against this check.
            estadoPermisoPrevio = actual.toMutableMap()
            permisosHandler.postDelayed(this, 30_000L) // chequea cada 30 segundos
        }
    }

    /**
     * Overlay is the only key checked. A new key also needs cases in nombreLegible and
     * intentAjusteEspecifico, otherwise the alert shows the raw key and opens the root of
     * Settings.
     */
    private fun chequearPermisosCriticos(): Map<String, Boolean> = mapOf(
        "overlay" to Settings.canDrawOverlays(applicationContext)
    )

    // Nombre legible de cada permiso para mostrarle al usuario.
    private fun nombreLegible(permiso: String): String =
        when (permiso) {
            "overlay" -> "Mostrar sobre otras apps"
            else      -> permiso
        }

    // Abre la config específica si se puede; si no, la raíz de Ajustes.
    private fun intentAjusteEspecifico(permiso: String): Intent =
        when (permiso) {
            "overlay" -> Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            else -> Intent(Settings.ACTION_SETTINGS)
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    /**
     * The notification ID is fixed, so a newer alert replaces the one still shown rather than
     * stacking.
     */
    private fun mostrarNotificacionPermisoPerdido(permiso: String) {
        val CHANNEL_PERMISOS = "geodriver_permisos_perdidos"
        val NOTIF_ID_PERMISO = 5001

        // Crear canal con máxima prioridad (heads-up notification)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val canal = android.app.NotificationChannel(
                CHANNEL_PERMISOS,
                "Permisos desactivados",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Aviso cuando un permiso necesario se apaga solo"
            }
            (getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager)
                .createNotificationChannel(canal)
        }

        // Intent específico a la solapa de ese permiso
        val intentSetting = intentAjusteEspecifico(permiso)
        val piSetting = android.app.PendingIntent.getActivity(
            this, 5001, intentSetting,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // PRIORITY_HIGH applies below Android O, where there are no channels. setAutoCancel
        // dismisses the alert once it is tapped.
        val notif = androidx.core.app.NotificationCompat.Builder(this, CHANNEL_PERMISOS)
            .setContentTitle("⚠️ ${getString(R.string.app_name)} puede fallar")
            .setContentText(
                "${nombreLegible(permiso)} se desactivó — toca para reactivarlo"
            )
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(piSetting)
            .setAutoCancel(true)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .build()

        (getSystemService(Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager)
            .notify(NOTIF_ID_PERMISO, notif)
    }

    /**
     * With SupervisorJob, a failure in one launched job does not cancel the other. onDestroy
     * cancels the whole scope.
     */
    private val servicioScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    /**
     * Started-only service; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        android.util.Log.d("GEODRIVER_FG", "ForegroundService creado ✅")
        // On Android O and later the channel must exist before startForeground posts on
        // CHANNEL_ID.
        crearCanalNotificacion()

        // If the service cannot go foreground, it stops before starting GPS, the wake lock or the
        // bubble. Nothing is left running that onDestroy would have to undo, and the stop counts
        // as intentional, so onDestroy does not start it again only to fail the same way.
        try {
            startForeground(NOTIF_ID, crearNotificacion())
        } catch (e: Exception) {
            android.util.Log.e("GEODRIVER_FG", "startForeground falló: ${e.message}")
            cierreIntencional = true
            stopSelf()
            return
        }

        // GPS continuo y reporte de ubicación mientras el servicio viva.
        GeoLocationManager.iniciarGpsContinuo(applicationContext)
        UbicacionReporter.iniciar(applicationContext)

        // Sincroniza las tarifas en segundo plano.
        servicioScope.launch {
            // Fire and forget; it is cancelled with the scope if the service dies first.
            com.example.geodriver.core.TarifaSync.sincronizar(applicationContext)
        }

        servicioScope.launch {
            try {
                val prefs = com.example.geodriver.data.DriverPreferences(applicationContext)
                // first() reads each stored value once, so later changes to the preferences do not
                // reach MessageProcessor through this path.
                val modo = prefs.radarModoFlow.first()
                val distanciaKm = prefs.radarDistanciaFlow.first()
                val tiempoMin = prefs.radarTiempoFlow.first()
                val mostrarTodos = prefs.radarMostrarTodosFlow.first()
                com.example.geodriver.core.MessageProcessor.radarModo = modo
                com.example.geodriver.core.MessageProcessor.radarDistanciaKm =
                    distanciaKm.toDoubleOrNull() ?: 3.5
                com.example.geodriver.core.MessageProcessor.radarTiempoMinutos =
                    tiempoMin.toIntOrNull() ?: 10
                com.example.geodriver.core.MessageProcessor.mostrarTodos =
                    mostrarTodos.toBooleanStrictOrNull() ?: false
                android.util.Log.d("GEODRIVER_FG", "Radar cargado: modo=$modo distancia=${com.example.geodriver.core.MessageProcessor.radarDistanciaKm}km tiempo=${com.example.geodriver.core.MessageProcessor.radarTiempoMinutos}min mostrarTodos=${com.example.geodriver.core.MessageProcessor.mostrarTodos}")
            } catch (e: Exception) {
                android.util.Log.e("GEODRIVER_FG", "Error cargando config del radar: ${e.message}")
            }
        }

        // Iniciar chequeo periódico de permisos críticos
        estadoPermisoPrevio = chequearPermisosCriticos().toMutableMap()
        permisosHandler.postDelayed(permisosCheckRunnable, 30_000L)

        // ── WakeLock permanente ──────────────────────────────────────────────
        // Se adquiere sin timeout mientras el servicio viva y se libera
        // solo en onDestroy().
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, and acquire() with
            // no argument never expires on its own.
            wakeLockPermanente = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "geodriver:servicio_permanente"
                // Sin timeout → debe liberarse explícitamente en onDestroy()
            ).also {
                it?.acquire()
            }
            android.util.Log.d("GEODRIVER_FG", "⚡ WakeLock permanente adquirido — proceso protegido")
        } catch (e: Exception) {
            android.util.Log.e("GEODRIVER_FG", "Error adquiriendo WakeLock permanente: ${e.message}")
        }

        // ── Burbuja flotante: start explícito ────────────────────────────────
        // El service se encarga de levantarla directamente.
        try {
            // A failure here is only logged, so the service keeps running without the bubble.
            startService(Intent(applicationContext, BurbujaService::class.java))
        } catch (e: Exception) {
            android.util.Log.e("GEODRIVER_FG", "Error iniciando burbuja: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        android.util.Log.d("GEODRIVER_FG", "ForegroundService activo")
        // START_STICKY makes the system recreate the service after killing it, possibly with a
        // null intent. That is fine, because the intent is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        // Teardown order: stop reporting, stop the permission checks, release the wake lock,
        // cancel the coroutines, and only then decide whether to restart.
        UbicacionReporter.detener()

        permisosHandler.removeCallbacks(permisosCheckRunnable)

        // ── Liberar WakeLock permanente ──────────────────────────
        // Sin timeout, este release es obligatorio para no dejar el
        // WakeLock retenido tras el servicio.
        try {
            // Releasing a wake lock that is not held throws, so the release is guarded by isHeld.
            if (wakeLockPermanente?.isHeld == true) {
                wakeLockPermanente?.release()
                android.util.Log.d("GEODRIVER_FG", "⚡ WakeLock permanente liberado")
            }
        } catch (e: Exception) {
            android.util.Log.e("GEODRIVER_FG", "Error liberando WakeLock permanente: ${e.message}")
        }

        // Stops the radar load or tariff sync if either is still running.
        servicioScope.cancel()
        super.onDestroy()

        // Solo reiniciar si NO fue un cierre intencional desde la app.
        if (cierreIntencional) {
            // Cierre intencional: asegurar que la burbuja también muera.
            BurbujaService.instancia?.ocultarBurbuja()
            val intentBurbuja = Intent(applicationContext, BurbujaService::class.java)
            try { stopService(intentBurbuja) } catch (e: Exception) {}
            // Cleared so the next destruction that is not intentional respawns the service again.
            cierreIntencional = false
            android.util.Log.d("GEODRIVER_FG", "ForegroundService detenido intencionalmente")
            return
        }

        android.util.Log.d("GEODRIVER_FG", "ForegroundService destruido — reiniciando")

        // ── Auto-respawn ────────────────────────────────────────────────────
        val intentServicio = Intent(applicationContext, GeoDriverForegroundService::class.java)
        // On Android O and later the new instance must call startForeground soon after starting,
        // which onCreate does before any other work. A restart runs the whole onCreate again,
        // including a new wake lock and bubble start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intentServicio)
        } else {
            startService(intentServicio)
        }
    }

    private fun crearCanalNotificacion() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the persistent notification silent, and setShowBadge(false)
            // keeps it off the launcher icon.
            val canal = android.app.NotificationChannel(
                CHANNEL_ID,
                getString(R.string.app_name) + " activo",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Radar de servicios activo"
                setShowBadge(false)
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
            nm.createNotificationChannel(canal)
        }
    }

    private fun crearNotificacion(): android.app.Notification {
        val intentMain = android.app.PendingIntent.getActivity(
            this, 0,
            android.content.Intent(this, com.example.geodriver.ui.MainActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing stops the user from swiping it away while the service runs. A tap opens
        // MainActivity through the request-code-0 pending intent.
        return androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🚖 ${getString(R.string.app_name)} activo")
            .setContentText("Esperando servicios...")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(intentMain)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }
}
