package com.example.geodriver.core

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Envía un broadcast dentro de la propia app con los datos del servicio
 * para navegar al mapa.
 */
object MapaEventBroadcast {
    const val ACTION_NAVEGAR_A_MAPA = "com.example.geodriver.NAVEGAR_A_MAPA"
    const val EXTRA_SERVICIO = "servicio_json"

    /**
     * Receivers read the string under EXTRA_SERVICIO as JSON with the keys barrio, lat and lon.
     */
    fun enviarMapa(context: Context, servicio: ServicioPendiente) {
        // Serializa a mano; el barrio se escapa como cadena JSON
        val json = """{"barrio":${JSONObject.quote(servicio.barrio)},"lat":${servicio.latDestino},"lon":${servicio.lonDestino}}"""
        // JSONObject.quote adds the surrounding quotes itself and escapes the barrio.
        val intent = Intent(ACTION_NAVEGAR_A_MAPA).apply {
            putExtra(EXTRA_SERVICIO, json)
            // Broadcast limitado al propio paquete
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
    }
}
