/*
 * Shows a modal alert telling the driver that the client cancelled a ride and that they should not
 * continue to the pickup point.
 */
package com.example.geodriver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.geodriver.ui.theme.GeoDesignSystem

/** clienteId is the code of the cancelled ride ("—" when it had none). */
@Composable
fun DialogoCancelacionCliente(clienteId: String, onCerrar: () -> Unit) {
    // Tapping "Entendido" and dismissing the dialog (back or outside tap) both call onCerrar. The
    // caller therefore clears the pending cancellation the same way in either case.
    AlertDialog(
        onDismissRequest = onCerrar,
        icon = { Icon(Icons.Default.Cancel, contentDescription = null, tint = GeoDesignSystem.Colors.alertaPeligro) },
        title = { Text("Servicio cancelado") },
        text = { Text("El cliente canceló el servicio #$clienteId. No sigas hacia el punto de recogida.") },
        confirmButton = { TextButton(onClick = onCerrar) { Text("Entendido") } },
        containerColor = GeoDesignSystem.Colors.superficieTarjeta
    )
}
