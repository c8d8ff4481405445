package com.example.geodriver.ui

import android.Manifest

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn

private class PermisosUbicacionContent(
    private val tieneUbicacion:  androidx.compose.runtime.MutableState<Boolean>,
    private val launcherUbicacion: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // Fine and coarse location are requested together. Since Android 12 the user may grant
        // only coarse location, so the result map can hold mixed values.
        FilaPermiso(
            icono    = Icons.Filled.LocationOn,
            titulo   = "Ubicación precisa",
            subtitulo = "Sin esto el radar no puede medir distancias",
            concedido = tieneUbicacion.value,
            onClick   = { launcherUbicacion.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
        )
    }
}
