package com.example.geodriver.api

/** Respuesta al tomar una solicitud. */
data class TomarSolicitudResponse(
    val codigo: String?,
    val carreraId: Long?,
    val clienteTelefono: String?,
    val destino: String?
)
