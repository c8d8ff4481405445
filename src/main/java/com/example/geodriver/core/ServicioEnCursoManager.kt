package com.example.geodriver.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ServicioEnCursoManager {

    val servicioEnCurso = mutableStateOf<ServicioPendiente?>(null)

    // Fase del viaje del servicio activo: en camino al punto de recogida o ya con
    // el pasajero a bordo. Se resetea al iniciar/cerrar servicio.
    val fase = mutableStateOf(FaseServicio.EN_CAMINO)

    // =====================================================================
    // APARTADO: un segundo servicio tomado mientras había uno activo.
    // Solo se guarda aquí; al promoverlo pasa a ser el servicio actual.
    // =====================================================================
    val servicioEnEspera = mutableStateOf<ServicioPendiente?>(null)

    // Tiempo del APARTADO (distinto del tiempo de VIAJE): desde cuándo está
    // ese servicio apartado esperando.
    var apartadoDesdeMillis: Long? = null
        private set

    // Tiempo del VIAJE: en qué instante se tomó el servicio activo.
    var tomadoDesdeMillis: Long? = null
        private set

    fun marcarEnCurso(servicio: ServicioPendiente) {
        // Si ya hay otro servicio activo (distinto número de orden), el nuevo se
        // APARTA y el activo queda intacto. No se escribe nada en la nube.
        if (servicioEnCurso.value != null && servicioEnCurso.value!!.numeroOrden != servicio.numeroOrden) {
            // Only one service is held aside; a newer one replaces it and restarts its timer.
            servicioEnEspera.value = servicio
            apartadoDesdeMillis = System.currentTimeMillis()
            return
        }
        // With no active service, or the same order number again, this becomes the active one; a
        // repeat resets the phase to EN_CAMINO and restarts the trip time.
        servicioEnCurso.value = servicio
        fase.value = FaseServicio.EN_CAMINO
        tomadoDesdeMillis = System.currentTimeMillis()
    }

    // ¿Hay un servicio apartado esperando?
    fun hayServicioEnEspera(): Boolean = servicioEnEspera.value != null

    // Promueve el apartado a servicio actual y lo devuelve.
    fun promoverEnEspera(): ServicioPendiente? {
        // With nothing held aside this returns null and changes no state.
        val sp = servicioEnEspera.value ?: return null
        servicioEnEspera.value = null
        apartadoDesdeMillis = null
        ClienteEnCurso.promoverApartado()
        // The previous active service is overwritten without limpiar(), so a pending open request
        // is kept.
        servicioEnCurso.value = sp
        fase.value = FaseServicio.EN_CAMINO
        tomadoDesdeMillis = System.currentTimeMillis()
        return sp
    }

    // Suelta el apartado. No cambia el servicio en curso.
    fun soltarEnEspera() {
        servicioEnEspera.value = null
        apartadoDesdeMillis = null
        ClienteEnCurso.soltarApartado()
    }

    fun marcarPasajeroABordo() {
        // Ignored when no service is active, so the phase cannot be A_BORDO without one.
        if (servicioEnCurso.value != null) fase.value = FaseServicio.A_BORDO
    }

    fun hayServicioEnCurso() = servicioEnCurso.value != null

    // =====================================================================
    // MENSAJE: pedido para ABRIR el panel de detalle del servicio activo;
    // quien lo atiende lo consume con consumirPedidoAbrir().
    // =====================================================================
    val pedidoAbrirServicio = mutableStateOf(false)

    fun solicitarAbrirServicio() {
        // Ignored with no active service, so the panel is never asked to open on nothing.
        if (hayServicioEnCurso()) pedidoAbrirServicio.value = true
    }

    fun consumirPedidoAbrir() {
        pedidoAbrirServicio.value = false
    }

    fun limpiar() {
        servicioEnCurso.value = null
        tomadoDesdeMillis = null
        // Se quita con el servicio: que no quede un mensaje colgado ni la fase.
        pedidoAbrirServicio.value = false
        fase.value = FaseServicio.EN_CAMINO
        // El apartado es independiente del viaje: NO se borra aquí.
    }

    // =====================================================================
    // AVISO: cuando el CLIENTE cancela un viaje, se guarda aquí el código del
    // viaje cancelado para que el aviso lleve el número aunque ya no haya
    // servicio activo que leer. Sin código se usa "—".
    // =====================================================================
    val cancelacionPendiente = mutableStateOf<String?>(null)

    fun avisarCancelacionDelCliente(codigo: String?) {
        // A null code still stores "—", keeping the value non-null so a pending notice is
        // distinguishable from none until consumirCancelacion().
        cancelacionPendiente.value = codigo ?: "—"
    }

    fun consumirCancelacion() {
        cancelacionPendiente.value = null
    }
}
