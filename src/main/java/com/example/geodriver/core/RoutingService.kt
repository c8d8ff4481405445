/*
 * Fetches a driving route between two points from an OSRM server and formats distances and
 * durations for display. obtenerRuta runs on the IO dispatcher and calls intentarObtenerRuta up to
 * three times, pausing longer between failures. Each attempt builds the request URL, reads the
 * HTTP response, and parses the first route's GeoJSON geometry into latitude/longitude pairs with
 * its total distance and duration. Any HTTP, JSON or network failure in an attempt yields null
 * rather than throwing. The two formatting helpers share no state with the network code.
 */
package com.example.geodriver.core

import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RoutingService {

    private const val TAG = "ROUTING_SERVICE"
    /**
     * This getter runs on every access, so the system property is read for each request. Its value
     * gets "route/v1/driving" appended with no separator, so it must end with "/". Without the
     * property, the public OSRM server is used.
     */
    private val OSRM_BASE_URL get() = System.getProperty("geodriver.osrm.url")?.plus("route/v1/driving") ?: "https://router.project-osrm.org/route/v1/driving"

    data class RutaOSRM(
        val coordenadas: List<Pair<Double, Double>>,
        val distanciaMetros: Double,
        val tiempoSegundos: Double
    )

    // Suspend con reintentos en el dispatcher IO
    suspend fun obtenerRuta(
        latOrigen: Double,
        lonOrigen: Double,
        latDestino: Double,
        lonDestino: Double
    ): RutaOSRM? = withContext(Dispatchers.IO) {
        var intentos = 0
        val maxIntentos = 3
        var resultado: RutaOSRM? = null

        /**
         * At most three attempts. A null result means every attempt failed.
         */
        while (intentos < maxIntentos) {
            resultado = intentarObtenerRuta(latOrigen, lonOrigen, latDestino, lonDestino)
            if (resultado != null) break
            intentos++
            if (intentos < maxIntentos) {
                Log.w(TAG, "⏳ Intento $intentos falló, reintentando...")
                // Waits 600 ms after the first failure and 1200 ms after the second. There is no
                // wait after the final failure, because the loop ends.
                delay(600L * intentos)
            }
        }

        resultado
    }

    // Intento individual con HttpURLConnection
    private suspend fun intentarObtenerRuta(
        latOrigen: Double,
        lonOrigen: Double,
        latDestino: Double,
        lonDestino: Double
    ): RutaOSRM? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // OSRM espera las coordenadas como lon,lat
            val coords = "${lonOrigen},${latOrigen};${lonDestino},${latDestino}"
            val urlStr =
                "$OSRM_BASE_URL/$coords?geometries=geojson&overview=full&steps=true"
            Log.d(TAG, "📍 Llamando OSRM: $urlStr")

            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("User-Agent", "Tramo/1.0 (Android; Kotlin)")
            conn.connect()

            val httpCode = conn.responseCode
            Log.d(TAG, "📡 Código HTTP: $httpCode")

            // For non-200 responses, the error body is read only for logging. errorStream can be
            // null, so a fixed message replaces it.
            val responseText = if (httpCode == 200) {
                conn.inputStream.bufferedReader().use(BufferedReader::readText)
            } else {
                conn.errorStream?.bufferedReader()?.use(BufferedReader::readText)
                    ?: "Sin respuesta del servidor (código: $httpCode)"
            }

            Log.d(TAG, "✅ Respuesta OSRM recibida (${responseText.length} chars)")

            if (httpCode != 200) {
                Log.e(TAG, "❌ OSRM error HTTP $httpCode: $responseText")
                return@withContext null
            }

            // Malformed JSON, or a missing "code", "routes" or "geometry" key, throws here or
            // below. The catch block then turns it into null.
            val json = JSONObject(responseText)
            val code = json.getString("code")

            if (code != "Ok") {
                Log.e(TAG, "❌ Error OSRM: ${json.getString("code")}")
                return@withContext null
            }

            val rutas = json.getJSONArray("routes")
            if (rutas.length() == 0) {
                Log.e(TAG, "❌ Sin rutas encontradas")
                return@withContext null
            }

            val ruta = rutas.getJSONObject(0)
            val geometry = ruta.getJSONObject("geometry")
            val coordinatesArray = geometry.getJSONArray("coordinates")

            val coordenadas = mutableListOf<Pair<Double, Double>>()
            for (i in 0 until coordinatesArray.length()) {
                val punto = coordinatesArray.getJSONArray(i)
                val lon = punto.getDouble(0)
                val lat = punto.getDouble(1)
                // GeoJSON points arrive as [lon, lat] and are stored swapped as (lat, lon),
                // matching this function's parameter order.
                coordenadas.add(Pair(lat, lon))
            }

            val distancia = ruta.getDouble("distance")
            val tiempo = ruta.getDouble("duration")

            Log.d(
                TAG,
                "✅ Ruta obtenida: ${coordenadas.size} puntos, ${distancia}m, ${tiempo}s"
            )
            RutaOSRM(coordenadas, distancia, tiempo)

        } catch (e: Exception) {
            Log.e(TAG, "❌ ERROR OSRM: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            null
        } finally {
            // Runs on every exit path, including the early null returns, so the connection is
            // always released.
            conn?.disconnect()
        }
    }

    /**
     * For example, 950.7 becomes "950 m" and 1234.0 becomes "1.2 km". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    fun formatearDistancia(metros: Double): String =
        if (metros < 1_000) {
            "${metros.toInt()} m"
        } else {
            "${String.format("%.1f", metros / 1_000)} km"
        }

    /**
     * For example, 3725 s gives 62.08 min, which becomes "1h 2m". 45 s gives "< 1 min" and 600 s
     * gives "10 min".
     */
    fun formatearTiempo(segundos: Double): String {
        val minutos = segundos / 60
        return if (minutos < 1) {
            "< 1 min"
        } else if (minutos < 60) {
            "${minutos.toInt()} min"
        } else {
            val horas = (minutos / 60).toInt()
            val min = (minutos % 60).toInt()
            "${horas}h ${min}m"
        }
    }
}
