/*
 * Picks the place named in a free-text Spanish message and returns it as a Barrio, or null when
 * nothing is accepted. detectBarrio is the one public function and tries a fixed chain:
 * coordinates in a map link, fixed landmarks, stadium and coliseum rules, store names, a Villa
 * Carolina II rule, the longest whole-word name or alias, and finally a word-scoring pass over
 * every name and alias in BarriosData.barrios. Most steps compare text cleaned by normalizar,
 * either as whole words through contieneComoPalabrasCompletas or as word sets from
 * extraerPalabrasSignificativas. Scored candidates are ranked by several keys and then filtered
 * until one is accepted. When nothing scores at all and the message looks like a request, the
 * unknown destination phrase is passed to BarriosNuevos.agregar.
 */
package com.example.geodriver.core

import android.util.Log
import com.example.geodriver.data.Barrio
import com.example.geodriver.data.BarriosData
import com.example.geodriver.data.BarriosNuevos
import java.text.Normalizer
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Apart from lazily built word indexes, the object keeps no state between calls, and each call to
 * detectBarrio reads BarriosData.barrios again.
 */
object BarrioMatcher {

    /**
     * Stop words that extraerPalabrasSignificativas removes from both messages and names, so they
     * never count as a matched word; that function drops most words under three letters before
     * this set is checked.
     */
    private val PALABRAS_IGNORAR = setOf(
        "el", "la", "los", "las", "de", "del", "al", "un", "una",
        "para", "por", "con", "sin", "en", "a", "y", "o", "su", "entre",
        "hola", "buenas", "noches", "tardes", "dias", "favor",
        "servicio", "orden", "uber", "uver", "buenos", "buena", "gracias", "please",
        "necesito", "quiero", "puede", "seria", "posible",
        "hay", "tiene", "tengo", "voy", "vivo", "es"
    )
    /**
     * Removed from both sides only in the store-name step, so "d1 de la castellana" and a name "D1
     * La Castellana" both reduce to "d1 la castellana".
     */
    private val CONECTORES_UBICACION = setOf("de", "del", "a", "al", "cerca", "junto", "frente", "por")

    /**
     * Words that alone do not identify a place: a message made only of them is rejected, a name
     * made only of them loses 500 points, and they are left out of the specific-word counts that
     * drive ranking and the short-name filter.
     */
    private val PALABRAS_GENERICAS = setOf(
        "villa", "san", "santa", "parque", "parques", "ciudad",
        "conjunto", "urbanizacion", "barrio", "nuevo", "nueva",
        "alto", "alta", "bajo", "baja", "puerto", "monte",
        "campo", "jardin", "jardines", "portal", "calle", "avenida",
        "carrera", "diagonal", "via", "frente",
        "colegio", "institucion", "hospital", "clinica",
        "cancha", "canchas", "estadio", "coliseo", "polideportivo",
        "universidad", "hotel", "motel", "discoteca", "iglesia",
        "santuario", "escuela", "edificio", "parqueadero"
    )

    /**
     * Matched with startsWith on a normalized name; such names are left out of barriosPorPalabra
     * and lose 300 points when scored. Entries ending in a space need a following word, so "bar "
     * does not match a name beginning with "barrio".
     */
    private val PREFIJOS_LUGAR = listOf(
        "colegio", "institucion educativa", "institucion", "ie ",
        "cancha", "canchas", "estadio", "coliseo", "polideportivo",
        "hospital", "clinica", "centro de salud", "centro salud",
        "universidad", "hotel", "motel", "discoteca", "bar ",
        "taberna", "restaurante", "panaderia",
        "billar", "billares", "parqueadero", "iglesia", "santuario",
        "cementerio", "salon comunal", "hogar infantil",
        "parque infantil", "escuela", "edificio",
        "d1 ", "ara ", "oxxo ", "cc ", "tienda ara ", "tienda oxxo ",
        "almacenes de uno ", "de uno "
    )

    private val PALABRAS_VIA = listOf("calle", "cra", "cr", "carrera", "cll", "kra", "diagonal", "transversal")
    /**
     * A road word as a whole word, then whitespace, then digits: "cra 15" matches, "cra15" does
     * not.
     */
    private val REGEX_VIA_CON_NUMERO = Regex("\\b(${PALABRAS_VIA.joinToString("|")})\\s+\\d+")
    /**
     * Names starting with these are held to the score-850 rule in the acceptance loop, like
     * ambiguous or all-generic matches.
     */
    private val PREFIJOS_MARCA = listOf("d1 ", "ara ", "oxxo ", "cc ")

    /**
     * Removed before checking that a candidate matched a word of its own, so a stage number alone
     * cannot set tienePalabraPropiaCoincidente.
     */
    private val PALABRAS_ETAPA = setOf("etapa", "tapa", "i", "ii", "iii", "iv", "1", "2", "3", "4")

    /**
     * Maps a written stage to "I" or "II"; detectBarrio lowercases the value and adds it as a
     * message word, so "segunda" makes "ii" present.
     */
    private val MODIFICADORES_ETAPA = mapOf(
        "etapa 1" to "I", "etapa i" to "I", "etapa uno" to "I",
        "tapa 1" to "I", "tapa i" to "I", "tapa uno" to "I",
        "1ª" to "I", "primera" to "I", "arriba" to "I",
        "etapa 2" to "II", "etapa ii" to "II", "etapa dos" to "II",
        "tapa 2" to "II", "tapa ii" to "II", "tapa dos" to "II",
        "2ª" to "II", "segunda" to "II", "abajo" to "II"
    )

    private val frecuenciaPalabras: Map<String, Int> by lazy {
        val conteo = mutableMapOf<String, Int>()
        for (barrio in BarriosData.barrios) {
            val nombreNorm = normalizar(barrio.nombre)
            if (esLugarSecundario(nombreNorm)) continue
            for (palabra in extraerPalabrasSignificativas(nombreNorm)) {
                conteo[palabra] = (conteo[palabra] ?: 0) + 1
            }
        }
        conteo
    }

    /**
     * Applied by aplicarVariantes as plain substring replacements in this order; only the variant
     * word set checked by coincideToken sees the result.
     */
    private val VARIANTES_ORTOGRAFICAS = mapOf(
        "nuestra senora" to "nuestra senora",
        "nuestras senora" to "nuestra senora",
        "maravelez" to "maravelez",
        "maraveles" to "maravelez",
        "entrelomas" to "entre lomas",
        "entreverdes" to "entre verdes",
        "arco iris" to "arcoiris",
        "monteblanco" to "monte blanco",
        "mira flores" to "miraflores",
        "san andres" to "san andres",
        "partio bonito" to "patio bonito",
        "plaza bolibar" to "plaza bolivar",
        "niza bulevar" to "nisa bulevar",
        "nissa bulevar" to "nisa bulevar"
    )

    /**
     * One scored pairing of a barrio with one of its names or aliases; the stage flags and
     * specific-word counts are the leading sort keys in detectBarrio, and scoreTotal only comes
     * later.
     */
    data class CandidatoScore(
        val barrio: Barrio,
        val scoreTotal: Double,
        val palabrasCoincidentes: Int,
        val totalPalabrasBarrio: Int,
        val razon: String,
        val tieneModificadorCorrecto: Boolean = false,
        val tienePalabraPropiaCoincidente: Boolean = false,
        val totalPalabrasEspecificas: Int = 0,
        val coincidentesEspecificas: Int = 0
    )

    /**
     * Splits on single spaces, so it expects text already collapsed by normalizar.
     */
    private fun quitarConectores(texto: String): String {
        return texto.split(" ")
            .filter { it !in CONECTORES_UBICACION }
            .joinToString(" ")
    }

    /**
     * Runs on mensajeBase, where limpiarCodigosInternos has already removed three- and four-digit
     * numbers, so "calle 15" counts as an address but "calle 150" does not.
     */
    private fun esDireccionCalleCarrera(texto: String): Boolean {
        return REGEX_VIA_CON_NUMERO.findAll(texto).count() >= 1
    }

    private fun esPalabraAmbigua(palabra: String): Boolean = (frecuenciaPalabras[palabra] ?: 0) >= 2

    /**
     * Scans every name and alias and keeps the longest normalized one found as whole words, so
     * "villa carolina ii" wins over "villa carolina" when the message holds both.
     */
    private fun buscarExacta(mensajeLimpio: String): Barrio? {
        var mejorMatch: Barrio? = null
        var mejorLongitud = -1
        for (barrio in BarriosData.barrios) {
            for (alias in listOf(barrio.nombre) + barrio.aliases) {
                val aliasNorm = normalizar(alias)
                // The strict greater-than keeps the first barrio seen when two matching aliases
                // have equal length.
                if (contieneComoPalabrasCompletas(mensajeLimpio, aliasNorm) && aliasNorm.length > mejorLongitud) {
                    mejorLongitud = aliasNorm.length
                    mejorMatch = barrio
                }
            }
        }
        if (mejorMatch != null) Log.d("BARRIO_MATCHER", "✅ [EXACTA] ${mejorMatch.nombre}")
        return mejorMatch
    }

    private fun extraerModificador(texto: String): String? {
        // The map keeps insertion order, and the first phrase found as whole words wins, so
        // "etapa i" is not found in "etapa ii", nor "abajo" in "trabajo".
        for ((frase, valor) in MODIFICADORES_ETAPA) {
            if (contieneComoPalabrasCompletas(texto, frase)) return valor
        }
        return null
    }

    private fun distanciaMetros(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return 2 * atan2(sqrt(a), sqrt(1 - a)) * R
    }

    /**
     * Prefix test only; a name that merely contains "hospital" further in is not secondary.
     */
    private fun esLugarSecundario(nombreNorm: String): Boolean {
        return PREFIJOS_LUGAR.any { nombreNorm.startsWith(it) }
    }

    /**
     * Splits on spaces and strips the marks , . ! ? ; : from each piece; words under three letters
     * survive only if all digits or a roman numeral up to "iv", then stop words go. Example:
     * "barrio la castellana etapa 2" gives {barrio, castellana, etapa, 2}.
     */
    private fun extraerPalabrasSignificativas(texto: String): Set<String> {
        val palabrasCortasValidas = setOf("i", "ii", "iii", "iv")
        return texto.split(" ")
            .map { it.replace(Regex("[,\\.!?;:]+"), "") }
            .filter { palabra ->
                if (palabra.length < 3)
                    palabra.all { it.isDigit() } || palabra in palabrasCortasValidas
                else true
            }
            .filter { it !in PALABRAS_IGNORAR }
            .toSet()
    }

    /**
     * Plain replace, not word-bounded, so a variant inside a longer word is rewritten too.
     */
    private fun aplicarVariantes(texto: String): String {
        var resultado = texto
        for ((variante, canonica) in VARIANTES_ORTOGRAFICAS) {
            resultado = resultado.replace(variante, canonica)
        }
        return resultado
    }

    /**
     * A fixed reference point found by substring phrases rather than by a BarriosData entry.
     */
    private data class Landmark(
        val palabrasClave: List<String>,
        val lat: Double,
        val lon: Double,
        val nombreReferencia: String
    )

    private val landmarks = listOf(
        Landmark(listOf("ara castellana", "ara los alamos", "ara alamos"), 4.5478, -75.6560, "ARA Los Álamos"),
        Landmark(listOf("ara santa helena", "ara santa elena"), 4.5478, -75.6598, "ARA Santa Helena"),
        Landmark(listOf("d1 castellana"), 4.5487, -75.6620, "D1 La Castellana"),
        Landmark(listOf("alkosto"), 4.5508, -75.6538, "Alkosto"),
        Landmark(listOf("makro"), 4.5198, -75.6648, "Makro"),
        Landmark(listOf("cruz roja"), 4.5345, -75.6815, "Cruz Roja")
    )

    /**
     * Uses contains, not whole words, and the first landmark in list order wins; the result is a
     * new Barrio built from the landmark name and coordinates rather than an entry of BarriosData.
     */
    private fun buscarPorLandmark(mensajeLimpio: String): Barrio? {
        for (landmark in landmarks) {
            for (palabraClave in landmark.palabrasClave) {
                if (mensajeLimpio.contains(palabraClave))
                    return Barrio(landmark.nombreReferencia, "Landmark", "Referencia", landmark.lat, landmark.lon)
            }
        }
        return null
    }

    /**
     * Captures up to 30 letters and spaces after "servicio a", "servicio al" or "servicio a la",
     * else after "para" with an optional article; the capture stops at the first digit or other
     * character. Example: "servicio a la plazuela" gives "plazuela".
     */
    private fun extraerDestinoDesconocido(mensajeLimpio: String): String? {
        val patrones = listOf(
            Regex("servicio a(?:l|\\s+la)?\\s+([a-z\\s]{3,30})"),
            Regex("para\\s+(?:el|la|los|las)?\\s*([a-z\\s]{3,30})")
        )
        for (patron in patrones) {
            val destino = patron.find(mensajeLimpio)?.groupValues?.get(1)?.trim()
            // Trimmed captures of three letters or fewer are rejected and the next pattern is
            // tried.
            if (destino != null && destino.length > 3) return destino
        }
        return null
    }

    private fun extraerCoordenadas(mensaje: String): Barrio? {
        return try {
            val qPattern = Regex("[?&]q=(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)")
            val atPattern = Regex("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)")
            val match = qPattern.find(mensaje) ?: atPattern.find(mensaje)
            if (match != null) {
                val lat = match.groupValues[1].toDouble()
                val lon = match.groupValues[2].toDouble()
                // Only points inside latitude 4.48 to 4.58 and longitude −75.73 to −75.63 are
                // accepted; outside that box the link is ignored and matching continues.
                if (lat in 4.48..4.58 && lon in -75.73..-75.63)
                    Barrio("Ubicación GPS", "GPS", "GPS", lat, lon)
                else null
            } else null
        } catch (e: Exception) { null }
    }

    /**
     * True when buscar occurs with a boundary on both sides, a boundary being the text start or
     * end, whitespace or one of , . / ; : ! ? # -. Blank input gives false.
     */
    private fun contieneComoPalabrasCompletas(texto: String, buscar: String): Boolean {
        if (buscar.isBlank()) return false
        // Regex.escape makes the search text literal, so characters in a name are not read as
        // regex syntax.
        val patron = Regex("(^|[\\s,./;:!?#\\-])${Regex.escape(buscar)}([\\s,./;:!?#\\-]|$)")
        return patron.containsMatchIn(texto)
    }

    /**
     * Returns the first barrio, in list order, whose normalized name or alias appears as whole
     * words, skipping names in excluirNombres; used when a stadium or coliseum is only a reference
     * point.
     */
    private fun buscarOtroBarrioReal(mensajeLimpio: String, excluirNombres: Set<String>): Barrio? {
        for (barrio in BarriosData.barrios) {
            if (barrio.nombre in excluirNombres) continue
            for (nombre in listOf(barrio.nombre) + barrio.aliases) {
                if (contieneComoPalabrasCompletas(mensajeLimpio, normalizar(nombre))) return barrio
            }
        }
        return null
    }

    fun detectBarrio(message: String): Barrio? {
        // The trailing signature is cut first so its words and numbers take no part in any later
        // step.
        val mensaje = quitarFirmaDelGrupo(message)

        // Audio messages are rejected before any matching.
        val esAudio = mensaje.contains("audio original", ignoreCase = true) ||
                mensaje.contains("🎤")
        if (esAudio) {
            Log.d("BARRIO_MATCHER", "Mensaje de audio - ignorando")
            return null
        }

        // Runs of ten or more digits are removed before normalizing, so they cannot feed the
        // number and code rules below.
        val mensajeLimpio = normalizar(mensaje.replace(Regex("\\b\\d{10,}\\b"), ""))

        // Uses mensaje rather than mensajeLimpio because normalizar turns "." and "?" into spaces,
        // which would break both the decimals and the "?q=" pattern.
        extraerCoordenadas(mensaje)?.let {
            Log.d("BARRIO_MATCHER", "GPS: ${it.latitud}, ${it.longitud}")
            return it
        }

        buscarPorLandmark(mensajeLimpio)?.let {
            Log.d("BARRIO_MATCHER", "🏢 Landmark: ${it.nombre}")
            return it
        }

        // With a reference word such as "frente" or "cerca", checked as substrings, another place
        // named in the message is preferred over the stadium.
        if (mensaje.contains("estadio", ignoreCase = true)) {
            val tieneRef = PALABRAS_REFERENCIA.any { mensajeLimpio.contains(it) }
            if (tieneRef) {
                val real = buscarOtroBarrioReal(mensajeLimpio, setOf("Estadio Centenario", "Estadio San Jose"))
                if (real != null) {
                    Log.d("BARRIO_MATCHER", "🏟️ Estadio usado como referencia — destino real: ${real.nombre}")
                    return real
                }
            }
        }

        // Any message containing "estadio" ends in this branch, returning San José when named and
        // Centenario otherwise; the result is null if that name is absent from BarriosData.
        if (mensaje.contains("estadio", ignoreCase = true)) {
            val esSanJose = mensaje.contains("san jose", ignoreCase = true) || mensaje.contains("san josé", ignoreCase = true)
            return if (esSanJose) {
                Log.d("BARRIO_MATCHER", "⚽ [ESTADIO] San José")
                BarriosData.barrios.firstOrNull { it.nombre == "Estadio San Jose" }
            } else {
                Log.d("BARRIO_MATCHER", "⚽ [ESTADIO] Centenario")
                BarriosData.barrios.firstOrNull { it.nombre == "Estadio Centenario" }
            }
        }

        // Same scheme as the stadium: a reference word lets another named place win, else "patria"
        // is checked before "colinas" and Coliseo del Café is the fallback; this branch always
        // returns.
        if (mensaje.contains("coliseo", ignoreCase = true)) {
            val tieneRef = PALABRAS_REFERENCIA.any { mensajeLimpio.contains(it) }
            if (tieneRef) {
                val real = buscarOtroBarrioReal(
                    mensajeLimpio,
                    setOf("Coliseo del Café", "Coliseo de la Patria", "Coliseo Las Colinas")
                )
                if (real != null) {
                    Log.d("BARRIO_MATCHER", "🏟️ Coliseo usado como referencia — destino real: ${real.nombre}")
                    return real
                }
            }
            val tienePatria = mensaje.contains("patria", ignoreCase = true)
            val tieneColinas = mensaje.contains("colinas", ignoreCase = true)
            return when {
                tienePatria -> {
                    Log.d("BARRIO_MATCHER", "🏟️ [COLISEO] de la Patria")
                    BarriosData.barrios.firstOrNull { it.nombre == "Coliseo de la Patria" }
                }
                tieneColinas -> {
                    Log.d("BARRIO_MATCHER", "🏟️ [COLISEO] Las Colinas")
                    BarriosData.barrios.firstOrNull { it.nombre == "Coliseo Las Colinas" }
                }
                else -> {
                    Log.d("BARRIO_MATCHER", "🏟️ [COLISEO] del Café (default)")
                    BarriosData.barrios.firstOrNull { it.nombre == "Coliseo del Café" }
                }
            }
        }

        // Case-insensitive substring checks on the message; for ARA, a message that also contains
        // "arado" skips this search.
        val buscarD1 = mensaje.contains("d1", ignoreCase = true) || mensaje.contains("de uno", ignoreCase = true)
        val buscarARA = mensaje.contains("ara", ignoreCase = true) && !mensaje.contains("arado", ignoreCase = true)
        val buscarOxxo = mensaje.contains("oxxo", ignoreCase = true)
        if (buscarD1 || buscarARA || buscarOxxo) {
            // Connectors are removed from both message and name so small words between brand and
            // place do not block the whole-word match.
            val mensajeConectorLimpio = quitarConectores(normalizar(mensaje))
            for (barrio in BarriosData.barrios) {
                val nombreNorm = normalizar(barrio.nombre)
                val nombreConectorLimpio = quitarConectores(nombreNorm)
                when {
                    // when takes only the first branch whose brand test passes, so while D1 is
                    // searched a name containing both "d1" and "ara" is compared only under the D1
                    // branch.
                    buscarD1 && (nombreNorm.contains("d1") || nombreNorm.contains("de uno")) -> {
                        if (contieneComoPalabrasCompletas(mensajeConectorLimpio, nombreConectorLimpio)) {
                            Log.d("BARRIO_MATCHER", "🏪 [D1] ${barrio.nombre}")
                            return barrio
                        }
                    }
                    buscarARA && nombreNorm.contains("ara") -> {
                        if (contieneComoPalabrasCompletas(mensajeConectorLimpio, nombreConectorLimpio)) {
                            Log.d("BARRIO_MATCHER", "🏪 [ARA] ${barrio.nombre}")
                            return barrio
                        }
                    }
                    buscarOxxo && nombreNorm.contains("oxxo") -> {
                        if (contieneComoPalabrasCompletas(mensajeConectorLimpio, nombreConectorLimpio)) {
                            Log.d("BARRIO_MATCHER", "🏪 [OXXO] ${barrio.nombre}")
                            return barrio
                        }
                    }
                }
            }
        }

        // mensajeBase drops unit codes. mensajeCorregido adds number words and spelling corrections on top
        // of it. mensajeOriginal keeps the codes and gets only the corrections, and it feeds only
        // the exact search.
        val mensajeBase = limpiarCodigosInternos(mensajeLimpio)
        // Built from mensajeBase, so it carries neither the number words nor the corrections of
        // mensajeCorregido.
        val mensajeVariantes = aplicarVariantes(mensajeBase)
        var mensajeCorregido = mensajeBase

        val numerosTexto = mapOf(
            "uno" to "1", "una" to "1", "dos" to "2", "tres" to "3", "cuatro" to "4",
            "cinco" to "5", "seis" to "6", "siete" to "7", "ocho" to "8",
            "nueve" to "9", "diez" to "10"
        )
        // Whole-word replacement, so "etapa dos" becomes "etapa 2", and "una" becomes "1" as well.
        for ((palabra, numero) in numerosTexto) mensajeCorregido = mensajeCorregido.replace(Regex("\\b$palabra\\b"), numero)

        val correccion = mapOf(
            "cuidad" to "ciudad",
            "cuidadela" to "ciudadela",
            "dan jose" to "san jose",
            "grecoa" to "grecia",
            "provitec" to "proviteq",
            "meditarrenao" to "mediterraneo",
            "orence" to "orense",
            "nissan bulevar" to "nisa bulevar",
            "ch" to "che",
            "cinquentenario" to "cincuentenario",
            "moll del rio" to "mall del rio",
            "hospitar" to "hospital",
            "san ya rita" to "santa rita",
            "limona" to "limonar",
            "nissa bulevar" to "nisa bulevar",
            "patio unito" to "patio bonito",
            "conjunto los aldes" to "conjunto los andes"
        )
        // Each correction is whole-word via \b and applied in map order; "ch" standing alone
        // becomes "che".
        for ((mal, bien) in correccion) {
            mensajeCorregido = mensajeCorregido.replace(Regex("\\b$mal\\b"), bien)
        }
        var mensajeOriginal = mensajeLimpio
        for ((mal, bien) in correccion) {
            mensajeOriginal = mensajeOriginal.replace(Regex("\\b$mal\\b"), bien)
        }
        for ((mal, bien) in correccion) {
            mensajeCorregido = mensajeCorregido.replace(Regex("\\b$mal\\b"), bien)
        }

        // Checked on mensajeLimpio before codes are stripped; returns the first barrio whose
        // normalized name is one of the listed forms, and if none exists matching continues.
        if (mensajeLimpio.contains("villa carolina ii") ||
            mensajeLimpio.contains("villa carolina etapa 2") ||
            mensajeLimpio.contains("villa carolina etapa ii")) {
            val correcto = BarriosData.barrios.firstOrNull { barrio ->
                val nombreNorm = normalizar(barrio.nombre)
                nombreNorm == "villa carolina ii" || nombreNorm == "villa carolina 2" ||
                        nombreNorm.startsWith("villa carolina etapa 2")
            }
            if (correcto != null) {
                Log.d("BARRIO_MATCHER", "✅ [ESPECÍFICA] Villa Carolina II detectada")
                return correcto
            }
        }

        // Read from mensajeBase, where number words are still spelled out, so "etapa dos" is found
        // through its own map entry.
        val modificador = extraerModificador(mensajeBase)

        // With a stage named, the exact search is skipped and the scoring below, which rewards the
        // matching stage, decides.
        if (modificador == null) {
            buscarExacta(mensajeOriginal)?.let { return it }
        }

        // Takes effect only in the acceptance loop, where an address-shaped message requires every
        // specific word of a candidate to match.
        val esDireccion = esDireccionCalleCarrera(mensajeBase)

        val candidatos = mutableListOf<CandidatoScore>()

        // Two word sets, one from the corrected text and one from the spelling variants;
        // coincideToken accepts a token found in either.
        val palabrasMensaje = extraerPalabrasSignificativas(mensajeCorregido).toMutableSet()
        val palabrasMensajeConVariantes = extraerPalabrasSignificativas(mensajeVariantes).toMutableSet()

        if (modificador != null) {
            val mod = modificador.lowercase()
            // "I" becomes "i" and "II" becomes "ii", which can then match stage tokens in names.
            palabrasMensaje.add(mod)
            palabrasMensajeConVariantes.add(mod)
        }

        Log.d("BARRIO_MATCHER", "📝 Palabras del mensaje: $palabrasMensaje")

        // Neither "i" nor "ii" is in PALABRAS_GENERICAS, so once a stage is added this rejection
        // cannot fire.
        if (palabrasMensaje.isNotEmpty() && palabrasMensaje.all { it in PALABRAS_GENERICAS }) {
            Log.d("BARRIO_MATCHER", "❌ Mensaje 100% genérico, sin nombre propio")
            return null
        }

        if (modificador != null) Log.d("BARRIO_MATCHER", "🔢 Modificador detectado: $modificador")

        // Stage tokens that count as matched for any name when the message named that stage.
        val palabrasMod = when (modificador) {
            "I"  -> setOf("i", "1")
            "II" -> setOf("ii", "2")
            else -> emptySet()
        }

        // Digit and roman-numeral tokens must match exactly, so "2" never matches "ii", unless the
        // token is a form of the stage the message names ("segunda" matches both). Words of
        // five or more letters also accept a dropped last letter, a plural "s" either way, or a
        // similarity of at least 0.92. That threshold lets one edit pass only when the longer word
        // has 13 or more letters: 1 - 1/13 = 0.923, while 1 - 1/12 = 0.917.
        fun coincideToken(
            palabraBarrio: String,
            palabrasMensaje: Set<String>,
            palabrasVariantes: Set<String>
        ): Boolean {
            val esNumeroOAbreviacion =
                palabraBarrio.all { it.isDigit() } ||
                        palabraBarrio in setOf("i", "ii", "iii", "iv")

            if (esNumeroOAbreviacion) {
                return palabrasMensaje.contains(palabraBarrio) ||
                        palabrasVariantes.contains(palabraBarrio) || palabraBarrio in palabrasMod
            }

            val tokenLargo = palabraBarrio.length >= 5

            if (palabrasMensaje.contains(palabraBarrio) ||
                palabrasVariantes.contains(palabraBarrio)
            ) return true

            // The fuzzy checks compare only against palabrasMensaje, not the variant set.
            if (tokenLargo) {
                // Banod acepta "banods" · Chiquinquira acepta "chiquinquir" · etc.
                if (palabrasMensaje.any { pMensaje ->
                        pMensaje == palabraBarrio.dropLast(1) ||
                                pMensaje + "s" == palabraBarrio || pMensaje == palabraBarrio + "s" ||
                                similaridad(pMensaje, palabraBarrio) >= 0.92
                    }
                ) return true
            }

            return false
        }


        // Each name and each alias is scored on its own, so one barrio can add several candidates.
        for (barrio in BarriosData.barrios) {
            val variantes = listOf(barrio.nombre) + barrio.aliases
            for (variante in variantes) {
                val varianteNorm = normalizar(variante)
                val palabrasBarrio = extraerPalabrasSignificativas(varianteNorm)
                if (palabrasBarrio.isEmpty()) continue

                val mensajeSinEspacios = mensajeCorregido.replace(" ", "")
                val varianteSinEspacios = varianteNorm.replace(" ", "")
                // Example: alias "entre lomas" becomes "entrelomas", ten characters, found in
                // "vivo en entrelomas", so every word of the alias counts as matched.
                val coincidenciaDirecta = varianteSinEspacios.length >= 6 && mensajeSinEspacios.contains(varianteSinEspacios)

                val coincidencias = if (coincidenciaDirecta)
                    palabrasBarrio.size
                else
                    palabrasBarrio.count {
                        coincideToken(it, palabrasMensaje, palabrasMensajeConVariantes)
                    }

                if (coincidencias == 0) continue

                val ratioCobertura = coincidencias.toDouble() / palabrasBarrio.size

                // Example: "villa carolina" against "villa carolina ii" matches 2 of 3 words,
                // ratio 0.67, bonus 500; adding 17 characters × 2 = 34 gives 534 with no penalty
                // or stage bonus.
                val bonusCobertura = when {
                    ratioCobertura == 1.0 -> 1000.0
                    ratioCobertura >= 0.75 -> 750.0
                    ratioCobertura >= 0.5  -> 500.0
                    else -> 250.0
                }

                val bonusLongitud = varianteNorm.length * 2.0
                val penalizacion = if (esLugarSecundario(varianteNorm)) -300.0 else 0.0
                // −500 only when every word of the name is generic.
                val penalizacionGenerica = if (palabrasBarrio.any { it !in PALABRAS_GENERICAS }) 0.0 else -500.0

                // +400 when the message named a stage and this name carries "i" or "1" for stage
                // I, "ii" or "2" for stage II.
                val tieneModificador = modificador != null && palabrasBarrio.any { it in palabrasMod }
                val bonusModificador = if (tieneModificador) {
                    Log.d("BARRIO_MATCHER", "✅ Modificador '$modificador' detectado en ${barrio.nombre}")
                    400.0
                } else 0.0

                val scoreTotal = bonusCobertura + bonusLongitud + penalizacion + bonusModificador + penalizacionGenerica

                val razonCorta = when {
                    ratioCobertura == 1.0   -> "todas_palabras"
                    ratioCobertura >= 0.75  -> "mayoria_palabras"
                    else -> "parcial"
                }

                // A name made only of stage words counts as having matched a word of its own.
                val palabrasPropias = palabrasBarrio.filter { it !in PALABRAS_ETAPA }
                val tienePalabraPropia = palabrasPropias.isEmpty() ||
                        palabrasPropias.any { coincideToken(it, palabrasMensaje, palabrasMensajeConVariantes) }

                val palabrasEspecificas = palabrasBarrio.filter { it !in PALABRAS_GENERICAS }
                // Under a direct match every specific word counts as matched, mirroring
                // coincidencias.
                val coincidentesEspecificas = if (coincidenciaDirecta)
                    palabrasEspecificas.size
                else
                    palabrasEspecificas.count { coincideToken(it, palabrasMensaje, palabrasMensajeConVariantes) }

                candidatos.add(
                    CandidatoScore(
                        barrio = barrio,
                        scoreTotal = scoreTotal,
                        palabrasCoincidentes = coincidencias,
                        totalPalabrasBarrio = palabrasBarrio.size,
                        razon = razonCorta,
                        tieneModificadorCorrecto = tieneModificador,
                        tienePalabraPropiaCoincidente = tienePalabraPropia,
                        totalPalabrasEspecificas = palabrasEspecificas.size,
                        coincidentesEspecificas = coincidentesEspecificas
                    )
                )

                Log.d("BARRIO_MATCHER", "📊 ${barrio.nombre} (\"$variante\"): score=$scoreTotal, coincidencias=$coincidencias/${palabrasBarrio.size}, razon=$razonCorta")
            }
        }

        if (candidatos.isNotEmpty()) {
            // True sorts before false. Keys in order: stage plus own word matched, all specific
            // words matched, number of specific matches, all words matched, score, word count; so
            // score only breaks ties among equal specific-word results.
            val candidatosOrdenados = candidatos.sortedWith(
                compareByDescending<CandidatoScore> {
                    modificador != null && it.tieneModificadorCorrecto && it.tienePalabraPropiaCoincidente
                }.thenByDescending {
                    it.totalPalabrasEspecificas > 0 && it.coincidentesEspecificas == it.totalPalabrasEspecificas
                }.thenByDescending { it.coincidentesEspecificas }
                    .thenByDescending { it.palabrasCoincidentes == it.totalPalabrasBarrio }
                    .thenByDescending { it.scoreTotal }
                    .thenByDescending { it.totalPalabrasBarrio }
            )

            // Candidates are tried best first; each filter skips to the next one, and the first
            // that passes every filter is returned.
            for (candidato in candidatosOrdenados) {
                val nombreNorm = normalizar(candidato.barrio.nombre)
                // The filters re-check the barrio's main name, not the alias that produced the
                // candidate.
                val palabrasBarrioNombre = extraerPalabrasSignificativas(nombreNorm)
                val coincidenPalabrasExactas = palabrasBarrioNombre.filter {
                    coincideToken(it, palabrasMensaje, palabrasMensajeConVariantes)
                }

                val esMarca = PREFIJOS_MARCA.any { nombreNorm.startsWith(it) }
                val esCombinacionAmbigua = esCombinacionAmbigua(coincidenPalabrasExactas.toSet())

                val todasGenericas = coincidenPalabrasExactas.isNotEmpty() &&
                        coincidenPalabrasExactas.all { it in PALABRAS_GENERICAS }

                val todasNumericas = coincidenPalabrasExactas.isNotEmpty() &&
                        coincidenPalabrasExactas.all { it.isNotEmpty() && it.all { c -> c.isDigit() } }

                // One or two specific words; such names are accepted only when all of them
                // matched.
                val nombreMuyCorto = candidato.totalPalabrasEspecificas in 1..2
                val faltanEspecificas = candidato.coincidentesEspecificas < candidato.totalPalabrasEspecificas
                val coincidenTodasEspecificas = candidato.coincidentesEspecificas == candidato.totalPalabrasEspecificas

                if (esDireccion && !coincidenTodasEspecificas) {
                    Log.w("BARRIO_MATCHER", "🛣️ Descartado '${candidato.barrio.nombre}' — mensaje con forma de dirección y coincidencia solo parcial")
                    continue
                }

                // With full coverage and no penalty the coverage bonus alone clears 850; at 0.75
                // coverage the name needs 50 normalized characters, since 750 + 2 × 50 = 850, or
                // the stage bonus.
                if (todasNumericas && candidato.scoreTotal < 850) {
                    Log.w("BARRIO_MATCHER", "🔢 Descartado '${candidato.barrio.nombre}' — solo coincide por un número suelto, sin relación real")
                    continue
                }

                if (nombreMuyCorto && faltanEspecificas) {
                    Log.w("BARRIO_MATCHER", "✂️ Descartado '${candidato.barrio.nombre}' — nombre corto (≤2 palabras), requiere coincidencia completa")
                    continue
                }

                // Ambiguous means at least two locations share every matched word; brand names and
                // all-generic matches face the same 850 bar.
                if ((esCombinacionAmbigua || esMarca || todasGenericas) && candidato.scoreTotal < 850) {
                    Log.w("BARRIO_MATCHER", "🔬 Descartado '${candidato.barrio.nombre}' (palabras ${coincidenPalabrasExactas} todas ambiguas) — probando siguiente")
                    continue
                }

                Log.d("BARRIO_MATCHER", "🎯 ACEPTADO: ${candidato.barrio.nombre} (${candidato.razon}, ${candidato.palabrasCoincidentes}/${candidato.totalPalabrasBarrio} palabras, score=${candidato.scoreTotal.toInt()})")
                return candidato.barrio
            }

            Log.d("BARRIO_MATCHER", "❌ Todos los candidatos fueron descartados por baja confianza")
            // When candidates existed but all failed, null is returned without recording an
            // unknown destination.
            return null
        }

        // Substring tests on mensajeBase, reached only when no candidate scored at all.
        val palabrasDisparadoras = listOf("servicio", "para", "al ", "a la", "barrio", "llevar", "recoger", "direccion", "frente", "cerca", "lado", "uber")
        val hayIntento = palabrasDisparadoras.any { mensajeBase.contains(it) }

        if (hayIntento) {
            val destino = extraerDestinoDesconocido(mensajeBase)
            if (destino != null) {
                Log.w("BARRIO_NUEVO", "⚠️ NO RECONOCIDO: '$destino'")
                // Passes the extracted phrase together with the message after signature removal.
                BarriosNuevos.agregar(destino, mensaje)
            }
        }

        Log.d("BARRIO_MATCHER", "❌ No se encontró barrio para: '$mensaje'")
        return null
    }

    /**
     * Edit distance by dynamic programming, with insert, delete and substitute each costing 1;
     * time and memory grow with the product of the two lengths.
     */
    private fun levenshtein(a: String, b: String): Int {
        val m = a.length; val n = b.length
        val dp = Array(m + 1) { IntArray(n + 1) }
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j
        for (i in 1..m) for (j in 1..n) {
            dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1]
            else 1 + minOf(dp[i - 1][j], dp[i][j - 1], dp[i - 1][j - 1])
        }
        return dp[m][n]
    }

    /**
     * Example: "castelana" against "castellana" is one edit over a longest length of 10, giving
     * 0.9; either string empty gives 0.
     */
    private fun similaridad(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val maxLen = maxOf(a.length, b.length)
        return 1.0 - (levenshtein(a, b).toDouble() / maxLen)
    }

    /**
     * Finds the last "servicios:" followed by digits, ignoring case, and keeps only the trimmed
     * text before it; a match at index 0 leaves the text whole. Example: "Necesito ir a Niza
     * Servicios: 12" becomes "Necesito ir a Niza".
     */
    private fun quitarFirmaDelGrupo(texto: String): String {
        val patron = Regex("servicios:\\s*\\d+", RegexOption.IGNORE_CASE)
        val match = patron.findAll(texto).lastOrNull() ?: return texto
        if (match.range.first == 0) return texto
        // The cut part is only logged.
        val firma = texto.substring(match.range.first).replace("\n", " ")
        Log.d("BARRIO_MATCHER", "Firma cortada: '$firma'")
        return texto.substring(0, match.range.first).trim()
    }

    /**
     * Works on normalized text: removes block, house, tower and apartment codes,
     * letter-plus-digits tokens such as "b12" and standalone three- or four-digit numbers, then
     * collapses spaces. Example: "mz 4 casa 12 los alamos" becomes "los alamos".
     */
    private fun limpiarCodigosInternos(texto: String): String {
        var resultado = texto
        resultado = resultado.replace(Regex("\\b(manzana|mz|mzn)\\s*\\d+\\b"), "")
        resultado = resultado.replace(Regex("\\b(casa|cs)\\s*\\d+\\b"), "")
        // The letter and digits are optional, so "torre b" and a bare "apto" are both removed.
        resultado = resultado.replace(Regex("\\b(torre|bloque|interior|apto|apartamento|apt|ap)\\s*[a-z]?\\d*\\b"), "")
        resultado = resultado.replace(Regex("\\bunidad\\s*\\d*[a-z]?\\b"), "")
        resultado = resultado.replace(Regex("\\b[a-z]\\d{1,3}\\b"), "")
        resultado = resultado.replace(Regex("\\b\\d{3,4}\\b"), "")
        return resultado.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Checked as substrings of mensajeLimpio in the stadium and coliseum steps.
     */
    private val PALABRAS_REFERENCIA = setOf(
        "frente", "cerca", "junto", "detras", "atras"
    )

    /**
     * Built once, on first access: barrios at the same coordinates form one group, the group's
     * non-secondary names give one word set, and each word maps to every group set that contains
     * it.
     */
    private val barriosPorPalabra: Map<String, List<Set<String>>> by lazy {
        val mapa = mutableMapOf<String, MutableList<Set<String>>>()
        BarriosData.barrios
            .groupBy { claveUbicacion(it) }
            .values
            .forEach { grupo ->
                val palabras = grupo
                    .map { normalizar(it.nombre) }
                    .filter { !esLugarSecundario(it) }
                    .flatMap { extraerPalabrasSignificativas(it) }
                    .toSet()
                if (palabras.isNotEmpty()) {
                    for (palabra in palabras) {
                        mapa.getOrPut(palabra) { mutableListOf() }.add(palabras)
                    }
                }
            }
        mapa
    }

    /**
     * Coordinates to six decimals; entries at the same point share a key and count as one
     * location.
     */
    private fun claveUbicacion(barrio: Barrio): String =
        "%.6f,%.6f".format(barrio.latitud, barrio.longitud)

    // Ambigua si al menos dos ubicaciones distintas contienen todas las palabras
    private fun esCombinacionAmbigua(palabras: Set<String>): Boolean {
        // An empty word set is treated as ambiguous.
        if (palabras.isEmpty()) return true

        val primeraPalabra = palabras.first()
        // Any group holding all the words also holds the first, so that word's list is enough; a
        // first word missing from the index gives false. Example: if two locations both have names
        // with "san" and "jose", {san, jose} is ambiguous.
        val grupos = barriosPorPalabra[primeraPalabra] ?: return false

        val nombresCompatibles = grupos.count { grupo ->
            palabras.all { it in grupo }
        }

        return nombresCompatibles >= 2
    }

    /**
     * Lower-cases, strips accents via NFD, turns - / , . ! ? # into spaces and collapses them.
     * Example: "Calle-15/Barrio Niño!" becomes "calle 15 barrio nino"; colons and semicolons are
     * kept.
     */
    private fun normalizar(texto: String): String {
        val conAcentos = texto.lowercase()
        val sinAcentos = Normalizer.normalize(conAcentos, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        return sinAcentos
            .replace("-", " ")
            .replace("/", " ")
            .replace(Regex("[,\\.!?#]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
