/*
 * Request body that carries only the driver's id, as a Long.
 */
package com.example.geodriver.api

data class SoltarSolicitudRequest(val conductorId: Long)
