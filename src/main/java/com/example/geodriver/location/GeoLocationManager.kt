package com.example.geodriver.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.geodriver.core.TaximetroEngine
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Shared singleton state. Location callbacks are delivered on the main looper and the health check
 * posts to the main looper, so these fields are read and written on the main thread.
 */
object GeoLocationManager {

    private const val MAX_EDAD_CACHE_MS = 5_000L      // 5 seg → caché fresca, se entrega directa
    private const val MAX_EDAD_USABLE_MS = 45_000L    // 45 seg → entregar de inmediato + refrescar
    private const val MAX_ESPERA_FIX_MS = 15_000L     // 15 seg → sin fix nuevo, se entrega lo que haya
    private var fusedClient: FusedLocationProviderClient? = null
    var ultimaUbicacion: Location? = null
    private var timestampUltimaUbicacion: Long = 0L
    private var actualizandoContinuo = false
    private var callbackActivo: LocationCallback? = null
    
    // Health Check
    private val healthCheckHandler = Handler(Looper.getMainLooper())
    private var ultimoTimestampHealthCheck: Long = 0L
    private val HEALTH_CHECK_INTERVAL_MS = 10000L // 10 segundos
    private var contextoParaReinicio: Context? = null

    private fun getClient(context: Context): FusedLocationProviderClient {
        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
        }
        return fusedClient!!
    }

    /**
     * Carga el GPS EN SEGUNDO PLANO para que esté LISTO antes del tap
     */
    @SuppressLint("MissingPermission")
    fun iniciarGpsContinuo(context: Context) {
        // The flag is set only after a registration succeeds, so this guard returns early only
        // once updates are confirmed active.
        if (actualizandoContinuo) {
            Log.d("GPS_LOCATION", "GPS continuo ya está activo")
            return
        }
        
        Log.d("GPS_LOCATION", "Iniciando GPS continuo en segundo plano")
        // Held so the health check can unregister and restart updates without a caller-supplied
        // context.
        contextoParaReinicio = context

        val client = getClient(context)

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            2000L  // Actualiza cada 2 segundos para mantener fresco
        ).apply {
            setMinUpdateIntervalMillis(1000L)
            setMaxUpdateDelayMillis(3000L) // Entregar actualizaciones cada 3s max
        }.build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let {
                    ultimaUbicacion = it
                    timestampUltimaUbicacion = System.currentTimeMillis()
                    // Every fix moves the health-check mark forward. A stall is a gap since the
                    // last fix, not since the check started.
                    ultimoTimestampHealthCheck = timestampUltimaUbicacion
                    Log.d("GPS_LOCATION",
                        "✅ GPS continuo actualizado: ${it.latitude}, ${it.longitude}")
                    // Inyectar al TaximetroEngine para cálculo de distancia
                    TaximetroEngine.actualizarGps(it)
                }
            }
        }
        
        // A call made before an earlier registration reported success replaces that one, so a
        // single callback feeds the meter.
        callbackActivo?.let { client.removeLocationUpdates(it) }
        callbackActivo = callback

        // ✅ INICIAR GPS CONTINUO
        client.requestLocationUpdates(
            request,
            callback,
            Looper.getMainLooper()
        ).addOnSuccessListener {
            actualizandoContinuo = true
            Log.d("GPS_LOCATION", "GPS continuo activo ✅")
            iniciarHealthCheck()
        }.addOnFailureListener { e ->
            Log.e("GPS_LOCATION", "Error iniciando GPS continuo: ${e.message}")
            actualizandoContinuo = false
        }
    }
    
    /**
     * HEALTH CHECK: Monitorea si el GPS se está actualizando
     * Si no ha habido actualizaciones en 15 segundos, reiniciamos el GPS
     */
    @SuppressLint("MissingPermission")
    private fun iniciarHealthCheck(reiniciarMarca: Boolean = true) {
        // Drops any pending check so only one check loop is scheduled at a time.
        healthCheckHandler.removeCallbacksAndMessages(null)
        // A start or restart counts from now. A reschedule passes false so the gap since the last
        // fix keeps growing.
        if (reiniciarMarca) {
            ultimoTimestampHealthCheck = System.currentTimeMillis()
        }
        
        healthCheckHandler.postDelayed({
            val ahora = System.currentTimeMillis()
            val tiempoSinActualizar = ahora - ultimoTimestampHealthCheck
            
            Log.d("GPS_LOCATION", "🏥 Health Check: última actualización hace ${tiempoSinActualizar / 1000}s")
            
            // Checks run every 10 s and trigger above 15 s, so a restart happens 15–25 s after the
            // last fix. For example, a last fix at 0 s with checks at 8 s and 18 s gives a restart
            // at 18 s.
            if (tiempoSinActualizar > 15000) {
                Log.w("GPS_LOCATION", "⚠️  GPS NO SE ACTUALIZA HACE 15s — REINICIANDO AUTOMÁTICAMENTE")
                
                // Desregistrar el callback anterior
                if (callbackActivo != null && contextoParaReinicio != null) {
                    val client = getClient(contextoParaReinicio!!)
                    // Unregisters the old callback first so two callbacks never both feed
                    // TaximetroEngine.
                    client.removeLocationUpdates(callbackActivo!!)
                }
                
                // Reiniciar GPS
                actualizandoContinuo = false
                callbackActivo = null
                // The health check resumes only if the new registration succeeds. On failure no
                // further check is scheduled.
                contextoParaReinicio?.let { iniciarGpsContinuo(it) }
            } else {
                // GPS está bien, programar próximo check sin tocar la marca de la última actualización
                iniciarHealthCheck(reiniciarMarca = false)
            }
        }, HEALTH_CHECK_INTERVAL_MS)
    }

    /**
     * Devuelve la ubicación desde caché si es reciente; si no, la busca
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(
        context: Context,
        onLocationReceived: (Location?) -> Unit
    ) {
        Log.d("GPS_LOCATION", "Solicitando ubicación actual")
        val ahora = System.currentTimeMillis()
        // With no fix yet the timestamp is 0, so the age is huge and only the cache null check
        // matters.
        val edadCache = ahora - timestampUltimaUbicacion

        // 1) Cache muy fresco (< 5s) → entregar de inmediato
        val cache = ultimaUbicacion
        // Tiers: under 5 s is delivered as is, 5–45 s is delivered and refreshed, and 45 s or more
        // queries lastLocation. For example, 12 s takes the second branch.
        if (cache != null && edadCache < MAX_EDAD_CACHE_MS) {
            Log.d("GPS_LOCATION", "Ubicación desde caché fresca (${edadCache/1000}s): ${cache.latitude}, ${cache.longitude}")
            onLocationReceived(cache)
            return
        }

        // 2) Cache moderado (5-45s) → entregar YA + refrescar en segundo plano
        if (cache != null && edadCache < MAX_EDAD_USABLE_MS) {
            Log.d("GPS_LOCATION", "⚡ Caché usable (${edadCache/1000}s) — entregando YA + refrescando en segundo plano")
            onLocationReceived(cache) // ← el taxista no espera nada
            refrescarEnSegundoPlano(context) // ← actualiza el cache para la próxima vez
            return
        }

        // 3) Sin cache o muy viejo → buscar
        if (cache != null) {
            Log.d("GPS_LOCATION", "⏳ Caché muy vieja (${edadCache/1000}s), intentando lastLocation")
        } else {
            Log.d("GPS_LOCATION", "📍 Sin caché, obteniendo ubicación nueva")
        }

        val client = getClient(context)
        // lastLocation can succeed with null when no fix is known. That case falls through to a
        // one-shot request.
        client.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    ultimaUbicacion = location
                    // Stamped with the fix's own time, so an old fix is not taken as fresh.
                    timestampUltimaUbicacion = location.time
                    ultimoTimestampHealthCheck = location.time
                    Log.d("GPS_LOCATION", "📌 Ubicación desde lastLocation: ${location.latitude}, ${location.longitude}")
                    onLocationReceived(location)
                    // Refrescar en segundo plano
                    refrescarEnSegundoPlano(context)
                } else {
                    Log.d("GPS_LOCATION", "lastLocation null, solicitando nueva")
                    solicitarUbicacionFresca(context, onLocationReceived)
                }
            }
            .addOnFailureListener { e ->
                Log.e("GPS_LOCATION", "Error lastLocation: ${e.message}")
                // Si hay cache vieja, entregarla como última esperanza
                if (ultimaUbicacion != null) {
                    Log.w("GPS_LOCATION", "⚠️  Usando caché vieja como respaldo")
                    onLocationReceived(ultimaUbicacion)
                } else {
                    onLocationReceived(null)
                }
            }
    }

    /**
     * Actualiza el cache en SEGUNDO PLANO sin bloquear nada
     */
    @SuppressLint("MissingPermission")
    private fun refrescarEnSegundoPlano(context: Context) {
        val client = getClient(context)
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).apply {
            // One fix ends the request. The callback also unregisters itself explicitly.
            setMaxUpdates(1)
            setMinUpdateIntervalMillis(500L)
            setMaxUpdateDelayMillis(8000L)
        }.build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let {
                    ultimaUbicacion = it
                    timestampUltimaUbicacion = System.currentTimeMillis()
                    ultimoTimestampHealthCheck = timestampUltimaUbicacion
                    Log.d("GPS_LOCATION", "🔄 Refresco en segundo plano OK: ${it.latitude}, ${it.longitude}")
                }
                // Unregisters even when the result carries no location.
                client.removeLocationUpdates(this)
            }
        }

        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { e ->
                Log.e("GPS_LOCATION", "Error refresco segundo plano: ${e.message}")
            }
    }

    @SuppressLint("MissingPermission")
    private fun solicitarUbicacionFresca(
        context: Context,
        onLocationReceived: (Location?) -> Unit
    ) {
        val client = getClient(context)

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).apply {
            setMaxUpdates(1)
            setMinUpdateIntervalMillis(500L)
            setMaxUpdateDelayMillis(8000L)
        }.build()

        // Set once the caller has its answer, so the fix, the failure and the time limit below
        // answer only once between them.
        var entregada = false
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let {
                    entregada = true
                    ultimaUbicacion = it
                    timestampUltimaUbicacion = System.currentTimeMillis()
                    ultimoTimestampHealthCheck = timestampUltimaUbicacion
                    Log.d("GPS_LOCATION", "🆕 Ubicación fresca: ${it.latitude}, ${it.longitude}")
                    onLocationReceived(it)
                    // onLocationReceived is called here when a fix arrives; otherwise the failure
                    // listener or the time limit below answers, with the old cache or null.
                    client.removeLocationUpdates(this)
                }
            }
        }

        // Sin fix posible (bajo techo, por ejemplo) el pedido no responde nunca.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!entregada) {
                entregada = true
                client.removeLocationUpdates(callback)
                onLocationReceived(ultimaUbicacion)
            }
        }, MAX_ESPERA_FIX_MS)

        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { e ->
                if (entregada) return@addOnFailureListener
                entregada = true
                Log.e("GPS_LOCATION", "Error GPS fresco: ${e.message}")
                if (ultimaUbicacion != null) {
                    Log.w("GPS_LOCATION", "⚠️  Usando caché vieja como respaldo de emergencia")
                    onLocationReceived(ultimaUbicacion)
                } else {
                    onLocationReceived(null)
                }
            }
    }

    @SuppressLint("MissingPermission")
    fun calentarGps(context: Context) {
        Log.d("GPS_LOCATION", "calentarGps() - usando GPS continuo")
        // Repeated calls do nothing while continuous updates are active.
        iniciarGpsContinuo(context)
    }
}
