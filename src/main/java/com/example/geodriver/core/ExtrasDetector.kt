/*
 * Tags a free-text ride request with the extras it mentions and returns them as a list of
 * ExtraServicio. The message is lowercased once. Each category is then tested on its own, by
 * substring search or by regex, and adds at most one entry. The list follows the order of the
 * checks, and one message can produce several tags. Inside a category, a `when` takes the first
 * label that matches, so the more specific phrases must come before the general ones. Nothing is
 * kept between calls.
 */
package com.example.geodriver.core

object ExtrasDetector {

    fun detectar(mensaje: String): List<ExtraServicio> {
        val extras = mutableListOf<ExtraServicio>()
        // Only the case is changed and accents stay, so the keyword lists spell words both with
        // and without tildes.
        val msg = mensaje.lowercase()

        // MASCOTA
        if (containsAny(msg, "perro", "gato", "mascota", "animal", "cachorro", "perrito", "gatito", "mascotita",
                "llevo mascota", "con mascota", "tengo mascota", "mascota pequeña", "mascota mediana",
                "mascota mediano", "mascota grande")) {
            // Order decides the label: "perro grande" gives "Mascota grande" before "gato" is ever
            // checked. "llevo un gato" gives "Gato", and "llevo un perro" falls through to
            // "Mascota".
            val texto = when {
                containsAny(msg, "perro grande", "mascota grande") -> "Mascota grande"
                containsAny(msg, "perro pequeño", "perro chiquito", "perro peq", "mascota pequeña", "mascota chica") -> "Mascota pequeña"
                containsAny(msg, "mascota mediano", "mascota mediana", "perro mediano") -> "Mascota mediana"
                msg.contains("gato") -> "Gato"
                else -> "Mascota"
            }
            extras.add(ExtraServicio(TipoExtra.MASCOTA, texto))
        }

        // BILLETE / CAMBIO
        if (containsAny(msg, "billete de 50", "billete 50", "billete de cincuenta", "billete de 100", "billete 100",
                "billete de cien", "no tengo sencillo", "no tengo cambio", "sin sencillo", "sencillo", "cambio",
                "vueltas", "vuelta")) {
            val texto = when {
                // The bill amounts are checked before the no-change phrases, so "no tengo cambio,
                // billete de 50" is labelled "Billete $50k".
                containsAny(msg, "billete de 50", "billete 50", "billete de cincuenta") -> "Billete $50k"
                containsAny(msg, "billete de 100", "billete 100", "billete de cien") -> "Billete $100k"
                containsAny(msg, "no tengo sencillo", "sin sencillo", "no tengo cambio") -> "Sin sencillo"
                else -> "Necesita cambio"
            }
            extras.add(ExtraServicio(TipoExtra.BILLETE, texto))
        }

        // HORA ESPECÍFICA
        val regHoraEsp = Regex("""(?:para las?|a las?|lo necesito.*las?|necesito.*las?)\s*(\d{1,2}[:\.]\d{2})""")
        val matchHora = regHoraEsp.find(msg)
        if (matchHora != null) {
            extras.add(ExtraServicio(TipoExtra.HORA_ESPECIFICA, "A las ${matchHora.groupValues[1]}"))
        }

        // PORTERÍA
        if (containsAny(msg, "porteria", "portería", "en porteria", "en la porteria", "frente a la porteria")) {
            extras.add(ExtraServicio(TipoExtra.PORTERIA, "En portería"))
        }

        // CARRO GRANDE
        if (containsAny(msg, "carro grande", "camioneta", "van ", "buseta", "micro", "vehiculo grande", "vehículo grande",
                "campero", "necesito campero", "con campero")) {
            extras.add(ExtraServicio(TipoExtra.CARRO_GRANDE, "Carro grande"))
        }

        // MALETA / TRASTEO
        if (containsAny(msg, "maleta", "equipaje", "mercado", "maletero", "compras", "baul", "baúl",
                "trasteo", "mueble", "cosas", "cajas", "encomienda")) {
            // Moving comes first. "cosas" or "cajas" alone reach the else branch and are labelled
            // "Equipaje".
            val texto = when {
                msg.contains("trasteo") -> "Trasteo"
                containsAny(msg, "maleta", "equipaje") -> "Equipaje"
                containsAny(msg, "mercado", "compras") -> "Mercado"
                containsAny(msg, "baul", "baúl") -> "Con baúl"
                msg.contains("encomienda") -> "Encomienda"
                else -> "Equipaje"
            }
            extras.add(ExtraServicio(TipoExtra.MALETA, texto))
        }

        // BEBÉ
        if (containsAny(msg, "bebe", "bebé", "niño pequeño", "silla bebe", "silla de bebe", "infante", "beba")) {
            extras.add(ExtraServicio(TipoExtra.BEBE, "Bebé a bordo"))
        }

        // URGENTE
        if (containsAny(msg, "urgente", "urgencia", "emergencia", "rapido", "rápido", "ya mismo", "lo mas pronto",
                "inmediatamente", "ahora mismo")) {
            extras.add(ExtraServicio(TipoExtra.URGENTE, "Urgente"))
        }

        // AEROPUERTO
        if (containsAny(msg, "aeropuerto", "vuelo", "eden", "edén", "terminal aerea", "terminal aérea")) {
            extras.add(ExtraServicio(TipoExtra.AEROPUERTO, "Aeropuerto"))
        }

        // EFECTIVO
        if (containsAny(msg, "efectivo", "en efectivo", "cash", "pago efectivo")) {
            extras.add(ExtraServicio(TipoExtra.EFECTIVO, "Paga efectivo"))
        }

        // A DOMICILIO
        if (containsAny(msg, "domicilio", "delivery", "llevar paquete", "envio", "envío", "paquete", "encargo")) {
            extras.add(ExtraServicio(TipoExtra.DOMICILIO, "Domicilio"))
        }

        // NÚMERO DE PERSONAS
        if (containsAny(msg, "somos", "vamos", "personas", "pasajeros")) {
            val reg = Regex("""(somos|vamos)\s+(\d+)|(\d+)\s+(personas|pasajeros)""")
            val mNum = reg.find(msg)
            if (mNum != null) {
                // Group 0 is the whole match and is dropped, and groups that did not take part
                // hold "". This leaves the digits: "somos 4" gives group 2 = "4" and "4 personas",
                // while "3 pasajeros" comes from group 3.
                val num = mNum.groupValues.drop(1).firstOrNull { it.matches(Regex("\\d+")) } ?: "varios"
                extras.add(ExtraServicio(TipoExtra.PERSONAS, "$num personas"))
            }
        }

        // DISCAPACIDAD
        if (containsAny(msg, "silla de ruedas", "discapacidad", "discapacitado", "muletas", "bastón", "baston")) {
            extras.add(ExtraServicio(TipoExtra.DISCAPACIDAD, "Acc. especial"))
        }

        // The list is empty when no category matched.
        return extras
    }

    /**
     * Plain substring test with no word boundaries, true on the first hit. Keywords inside longer
     * words therefore also match.
     */
    private fun containsAny(texto: String, vararg palabras: String): Boolean {
        return palabras.any { texto.contains(it) }
    }
}
