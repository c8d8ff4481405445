/*
 * Keeps one current ride (phone, ride id, code) and one set-aside ride in process-wide slots.
 * Setters are private, so every change goes through the five functions.
 */
package com.example.geodriver.core

object ClienteEnCurso {

    var telefono: String? = null
        private set

    var carreraId: Long? = null
        private set

    var codigo: String? = null
        private set

    var telefonoApartado: String? = null
        private set

    var carreraIdApartado: Long? = null
        private set

    var codigoApartado: String? = null
        private set

    fun iniciar(telefono: String?, carreraId: Long?, codigo: String?) {
        // Keeps only the digits of the phone: "+57 300-1" becomes "573001", and input with no
        // digits becomes null.
        this.telefono = telefono
            ?.filter { it.isDigit() }
            ?.takeIf { it.isNotEmpty() }
        this.carreraId = carreraId
        this.codigo = codigo
    }

    fun terminar() {
        telefono = null
        carreraId = null
        codigo = null
    }

    /**
     * Depends only on carreraId, so a stored phone or code without an id does not count as a
     * service in progress.
     */
    val hayServicioEnCurso: Boolean
        get() = carreraId != null

    fun apartar(telefono: String?, carreraId: Long?, codigo: String?) {
        telefonoApartado = telefono
            ?.filter { it.isDigit() }
            ?.takeIf { it.isNotEmpty() }
        carreraIdApartado = carreraId
        codigoApartado = codigo
    }

    /**
     * Overwrites the current ride even when nothing was set aside, which clears it, then empties
     * the set-aside slot.
     */
    fun promoverApartado() {
        telefono = telefonoApartado
        carreraId = carreraIdApartado
        codigo = codigoApartado
        soltarApartado()
    }

    fun soltarApartado() {
        telefonoApartado = null
        carreraIdApartado = null
        codigoApartado = null
    }
}
