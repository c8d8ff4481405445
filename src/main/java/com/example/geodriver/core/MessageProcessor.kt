package com.example.geodriver.core

import android.content.Context
import java.text.Normalizer

/**
 * Estado de configuración del radar y detección de municipios/corregimientos "premium".
 */
object MessageProcessor {
    var disponible: Boolean = false

    var mostrarTodos: Boolean = false

    /** Modo del radar, por defecto "distancia" */
    var radarModo: String = "distancia"

    /** Distancia del radar en km */
    var radarDistanciaKm: Double = 3.5

    /** Tiempo del radar en minutos */
    var radarTiempoMinutos: Int = 10

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    // ─────────────────────────────────────────────────────────────────────────
    // MUNICIPIOS / CORREGIMIENTOS PREMIUM
    // ─────────────────────────────────────────────────────────────────────────
    private val MUNICIPIOS_PREMIUM: Set<String> = setOf(
        "montenegro", "quimbaya", "circasia", "calarca", "salento",
        "filandia", "pijao", "genova", "buenavista", "cordoba",
        "tebaida", "la tebaida", "pueblo tapado",
        "barcelona", "alcala", "ulloa",
        "caicedonia", "sevilla",
        "cartago", "pereira", "manizales", "ibague", "cali",

        "boquia",
        "el caimo",
        "aeropuerto",
        "el eden",
        "alto del rio",
        "club campestre",
        "sol eden",
        "el roble",
        "la herradura",
        "las bailarinas",
        "los tres potrillos",   "los 3 potrillos",
        "panaca",
        "parque del cafe",

        "recuca",
        "km 7 via tebaida",
        "tunel de la linea",    "tunel la linea",
        "valle de cocora",
        "mocawa resort",
        "la virginia calarca",

        "dosquebradas",
        "santa rosa de cabal",   "termales santa rosa",
        "aguadas",
        "anserma",
        "chinchina",

        "la dorada",

        "buga", "palmira", "tulua", "la union", "cajamarca",

        "bogota", "cartagena", "medellin"
    )

    // Regex precompiladas por municipio premium (evita compilar en cada mensaje)
    private val REGEX_PREMIUM by lazy {
        // The \b boundaries stop "cali" from matching inside "calima". Entries are accent-free and
        // lowercase so they can match the normalized input. An accented entry would never match.
        MUNICIPIOS_PREMIUM.map { Regex("\\b" + Regex.escape(it) + "\\b") }
    }

    /** Normaliza texto: sin tildes, minúsculas, sin espacios en los extremos */
    private fun normalizar(texto: String): String {
        val nfd = Normalizer.normalize(texto, Normalizer.Form.NFD)
        // NFD splits "á" into "a" plus a combining mark, and removing \p{Mn} keeps only the "a".
        // For example, "  Calarcá " becomes "calarca".
        return nfd.replace(Regex("\\p{Mn}+"), "").lowercase().trim()
    }

    /** Devuelve true si el texto menciona algún municipio/corregimiento premium */
    fun esMunicipioPremium(barrio: String): Boolean {
        val textoNorm = normalizar(barrio)
        // Blank input matches nothing and returns false. Both "la tebaida" and a bare "tebaida"
        // match, because "tebaida" is also an entry.
        return REGEX_PREMIUM.any { it.containsMatchIn(textoNorm) }
    }
}
