package com.example.geodriver.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Notifications

import com.example.geodriver.core.PermisosManager

private class PermisosSistemaContent(
    private val tieneBateria:  androidx.compose.runtime.MutableState<Boolean>,
    private val context:       android.content.Context,
    private val tieneOverlay:  androidx.compose.runtime.MutableState<Boolean>,
    private val tieneNotifPost: androidx.compose.runtime.MutableState<Boolean>,
    private val launcherNotif: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // The battery exemption is requested through PermisosManager, not a launcher. The check
        // mark shows tieneBateria as last set.
        FilaPermiso(
            icono     = Icons.Filled.BatteryChargingFull,
            titulo    = "Sin restricción de batería",
            subtitulo = "Para que Android no la cierre mientras manejás",
            concedido = tieneBateria.value,
            onClick   = { PermisosManager.pedirExencionBateria(context) }
        )
        Divisor()
        // The overlay permission has no runtime dialog. The row opens the system settings screen
        // for this package, and the user toggles the permission there.
        FilaPermiso(
            icono     = Icons.Filled.Layers,
            titulo    = "Mostrar sobre otras apps",
            subtitulo = "La burbuja que aparece encima de WhatsApp",
            concedido = tieneOverlay.value,
            onClick   = { context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level, both the
        // row and its divider are hidden.
        if (Build.VERSION.SDK_INT >= 33) {
            Divisor()
            FilaPermiso(
                icono     = Icons.Filled.Notifications,
                titulo    = "Mostrar notificaciones",
                subtitulo = "Para avisarte cuando entra un servicio",
                concedido = tieneNotifPost.value,
                onClick   = { launcherNotif.launch(Manifest.permission.POST_NOTIFICATIONS) }
            )
        }
    }
}
