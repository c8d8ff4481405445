/*
 * Keeps daily tallies of taken, rejected and timed-out services, plus accumulated distance, in
 * mutable fields of a singleton shared across the process. Each register call first runs the day
 * check, which zeroes every tally when today's formatted date differs from the stored one. resumen
 * only reads the fields and skips that check, so it can show the previous day's numbers until the
 * next register call.
 */
package com.example.geodriver.data

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ContadorDiario {

    var serviciosTomados    = 0
    var serviciosRechazados = 0
    var serviciosTimeout    = 0
    var distanciaTotalKm    = 0.0

    /**
     * Set when the object is first accessed, so the first counted day is the date at that moment.
     */
    private var fechaActual = obtenerFechaHoy()
    fun registrarTomado(distanciaKm: Double) {
        verificarReset()
        serviciosTomados++
        distanciaTotalKm  += distanciaKm
        Log.d("CONTADOR", "Tomado #$serviciosTomados | Distancia acumulada: ${"%.2f".format(distanciaTotalKm)} km")
    }

    fun registrarRechazado() {
        verificarReset()
        serviciosRechazados++
        Log.d("CONTADOR", "Rechazado #$serviciosRechazados")
    }

    fun registrarTimeout() {
        verificarReset()
        serviciosTimeout++
        Log.d("CONTADOR", "Timeout #$serviciosTimeout")
    }

    fun resumen(): String {
        return "✅ Tomados: $serviciosTomados  ❌ Rechazados: $serviciosRechazados  ⏱ Timeout: $serviciosTimeout\n📍 Dist. total: ${"%.1f".format(distanciaTotalKm)} km"
    }

    // Resetea automáticamente si cambió el día
    private fun verificarReset() {
        val hoy = obtenerFechaHoy()
        // Any change of the date string triggers a reset, including a clock moved backwards.
        if (hoy != fechaActual) {
            Log.d("CONTADOR", "Nuevo día - reseteando contador")
            serviciosTomados    = 0
            serviciosRechazados = 0
            serviciosTimeout    = 0
            distanciaTotalKm    = 0.0
            fechaActual         = hoy
        }
    }

    private fun obtenerFechaHoy(): String {
        // Uses the device's default time zone, so the day rolls over at local midnight.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

}
