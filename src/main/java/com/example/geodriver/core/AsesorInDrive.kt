package com.example.geodriver.core

import android.util.Log
import kotlin.math.max

/**
 * Asesor InDrive.
 *
 * Compara el precio que ofrece el pasajero contra cuánto cobraría el
 * taxímetro por esos mismos kilómetros y minutos, y tiene en cuenta cuántos
 * kilómetros tendría que recorrer el conductor sin pasajero para llegar a
 * recogerlo.
 */
object AsesorInDrive {

    private const val TAG = "ASESOR_INDRIVE"

    /** Precio en COL$ + origen + destino, tal como se leen del texto de la oferta. */
    data class Oferta(
        val precioCOP: Double,
        val origen: String,
        val destino: String,
        val textoCrudo: String
    )

    enum class Veredicto { VERDE, AMBAR, ROJO }

    data class Evaluacion(
        val oferta: Oferta,
        val veredicto: Veredicto,
        val equivalenteTaximetro: Double,
        /** precioCOP / equivalenteTaximetro — lo que el pasajero ofrece vs lo que marcaría el taxímetro. */
        val ratio: Double,
        val kmViaje: Double,
        val kmMuertos: Double,
        val motivo: String
    )

    // Verde: el precio ofrecido cubre al menos al taxímetro por esa misma
    // distancia/tiempo. Ámbar: hasta un 15% por debajo. Rojo: más barato de
    // lo que marcaría el taxímetro.
    private const val UMBRAL_VERDE = 1.0
    /**
     * Ratio bands are ≥ 1.0 VERDE, from 0.85 up to below 1.0 AMBAR, and below 0.85 ROJO.
     */
    private const val UMBRAL_AMBAR = 0.85

    /** Más de este % de recorrido muerto (vs distancia del viaje) se considera "muy lejos". */
    private const val PROPORCION_MUERTA_CASTIGO = 0.40

    /** El precio viene precedido por "COL$" seguido del monto en pesos colombianos. */
    private val REGEX_PRECIO = Regex("""COL\s*\$\s*([\d.,]+)""", RegexOption.IGNORE_CASE)

    /**
     * Lee precio + ruta de un texto crudo. Devuelve null si no se encuentra
     * un precio parseable o si no hay ningún punto de ruta.
     */
    fun parsear(texto: String): Oferta? {
        // Only the first COL$ match is used. Both "." and "," are stripped from the amount, so
        // "12.500" gives 12500 and "12,50" gives 1250.
        val match = REGEX_PRECIO.find(texto) ?: run {
            Log.d(TAG, "Sin precio COL\$ en: $texto")
            return null
        }
        // Se quitan los separadores "." y "," del monto.
        val precio = match.groupValues[1].replace(".", "").replace(",", "").toDoubleOrNull() ?: return null

        // El resto del texto trae los puntos de la ruta separados por " - ":
        // se toma el primero como origen y el último como destino.
        val resto = texto.substring(match.range.last + 1)
            .trimStart(',', ' ')
            .trim()
        // For example, "COL$ 12.500, Centro - Norte - Sur" gives origen "Centro" and destino
        // "Sur", and middle points are dropped.
        val puntos = resto.split(" - ").map { it.trim() }.filter { it.isNotEmpty() }
        if (puntos.isEmpty()) return null
        val origen = puntos.first()
        // With a single point, destino is an empty string.
        val destino = if (puntos.size > 1) puntos.last() else ""

        return Oferta(precioCOP = precio, origen = origen, destino = destino, textoCrudo = texto)
    }

    /**
     * Calcula cuánto cobraría el taxímetro por la distancia y el tiempo del
     * viaje (con el costo mínimo como piso) y compara eso contra el precio
     * que ofrece el pasajero.
     *
     * Si los kilómetros muertos superan el 40% de la distancia del viaje, se
     * endurece el veredicto (un 🟢 baja a 🟡, un 🟡 baja a 🔴).
     */
    fun evaluar(oferta: Oferta, kmViaje: Double, minViaje: Double, kmMuertos: Double): Evaluacion {
        val equivalente = TarifaArmenia.BANDERAZO_COP +
            TarifaArmenia.POR_KM_COP * kmViaje +
            TarifaArmenia.POR_MINUTO_COP * minViaje
        // The minimum cost acts as a floor, so short trips are compared against at least
        // COSTO_MINIMO_COP.
        val equivalenteReal = max(
            equivalente,
            TarifaArmenia.COSTO_MINIMO_COP
        )

        // A non-positive equivalent gives ratio 0, which lands in ROJO.
        val ratio = if (equivalenteReal > 0) oferta.precioCOP / equivalenteReal else 0.0

        var veredicto = when {
            ratio >= UMBRAL_VERDE -> Veredicto.VERDE
            ratio >= UMBRAL_AMBAR -> Veredicto.AMBAR
            else -> Veredicto.ROJO
        }
        // A zero trip distance means no penalty. A 10 km trip with 4.5 km empty gives 0.45 > 0.40
        // and is penalized, but exactly 4 km is not.
        val proporcionMuerta = if (kmViaje > 0) kmMuertos / kmViaje else 0.0
        // ROJO is excluded, so the penalty lowers the verdict by one step at most.
        val castigado = proporcionMuerta > PROPORCION_MUERTA_CASTIGO && veredicto != Veredicto.ROJO
        if (castigado) {
            veredicto = if (veredicto == Veredicto.VERDE) Veredicto.AMBAR else Veredicto.ROJO
        }

        // toInt truncates, so a ratio of 0.857 shows as 85%.
        val porcentaje = (ratio * 100).toInt()
        // Penalty cases are checked first. A penalized ROJO was AMBAR before the drop.
        val motivo = when {
            castigado && veredicto == Veredicto.AMBAR ->
                "Paga $porcentaje% del taxímetro, pero la recogida está lejos"
            castigado ->
                "La recogida está muy lejos para lo que paga"
            veredicto == Veredicto.VERDE ->
                "Paga $porcentaje% de lo que cobrarías en taxímetro"
            veredicto == Veredicto.AMBAR ->
                "Paga $porcentaje% del taxímetro — vos decidís"
            else ->
                "Solo paga $porcentaje% de lo que vale en taxímetro"
        }

        Log.d(
            TAG,
            "${oferta.destino}: $${oferta.precioCOP.toInt()} vs equivalente $${equivalenteReal.toInt()} " +
                "($porcentaje%) · viaje ${"%.1f".format(kmViaje)} km · " +
                "muertos ${"%.1f".format(kmMuertos)} km → $veredicto"
        )

        return Evaluacion(
            oferta = oferta,
            veredicto = veredicto,
            equivalenteTaximetro = equivalenteReal,
            ratio = ratio,
            kmViaje = kmViaje,
            kmMuertos = kmMuertos,
            motivo = motivo
        )
    }

    fun formatearPesos(valor: Double): String {
        // toLong drops the fraction, and "%,d" groups by the default locale. So 12500.7 becomes
        // "$12.500" only where that locale groups with commas.
        val s = "%,d".format(valor.toLong())
        return "\$" + s.replace(",", ".")
    }
}
