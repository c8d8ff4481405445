/*
 * Carries only the conductorId, the one value sent when taking a solicitud.
 */
package com.example.geodriver.api

data class TomarSolicitudRequest(val conductorId: Long)
