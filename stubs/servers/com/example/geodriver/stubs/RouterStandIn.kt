// Stand-in for the OSRM router (core/RoutingService, https://router.project-osrm.org/route/v1/driving): answers a route
// between the two points it is given, a straight line, with its distance and a duration computed from them.
package com.example.geodriver.stubs

import com.google.gson.Gson
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class RouterStandIn : Dispatcher() {
    /** Speed the durations assume, in km/h. */
    @Volatile var velocidadKmH = 30.0

    override fun dispatch(request: RecordedRequest): MockResponse {
        val segmentos = request.requestUrl!!.pathSegments
        // route/v1/driving/lon,lat;lon,lat as OSRM takes it
        val puntos = segmentos.last().split(";").map { p -> p.split(",").mapNotNull { it.toDoubleOrNull() } }
        if (segmentos.dropLast(1) != listOf("route", "v1", "driving") || puntos.size != 2 || puntos.any { it.size != 2 })
            return MockResponse().setResponseCode(400).setBody("""{"code":"InvalidQuery"}""")
        val (a, b) = puntos
        val metros = 2 * 6_371_000.0 * asin(sqrt(sin(Math.toRadians(b[1] - a[1]) / 2).pow(2) +
            cos(Math.toRadians(a[1])) * cos(Math.toRadians(b[1])) * sin(Math.toRadians(b[0] - a[0]) / 2).pow(2)))
        val ruta = mapOf("geometry" to mapOf("type" to "LineString", "coordinates" to puntos),
            "distance" to metros, "duration" to metros / (velocidadKmH / 3.6))
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(Gson().toJson(mapOf("code" to "Ok", "routes" to listOf(ruta))))
    }
}
