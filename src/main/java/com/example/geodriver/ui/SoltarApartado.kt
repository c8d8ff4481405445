/*
 * Releases a held request: a remote release through SolicitudesSync when it has a server id, then
 * a local release through ServicioEnCursoManager, or a long toast if the remote step fails. It
 * then clears soltando.
 */
package com.example.geodriver.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.core.SolicitudesSync

internal suspend fun soltarApartado(
    apartado: ServicioPendiente,
    contexto: Context,
    soltando: MutableState<Boolean>
) {
    val solicitudId = apartado.solicitudId
    val conductorId = TokenManager.conductorId(contexto)
    // Requests without a server id are only local and can be released directly
    val okRemote = if (solicitudId <= 0L) {
        true
    } else {
        // A false result leaves the local state untouched.
        SolicitudesSync.soltar(solicitudId, conductorId)
    }

    if (okRemote) {
        ServicioEnCursoManager.soltarEnEspera()
    } else {
        Toast.makeText(
            contexto,
            "No se pudo soltar. Revisa la conexión e intenta de nuevo.",
            Toast.LENGTH_LONG
        ).show()
    }
    // Reached after both outcomes, so the in-progress flag resets on success and failure alike.
    soltando.value = false
}
