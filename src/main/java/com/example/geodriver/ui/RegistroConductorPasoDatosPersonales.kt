/*
 * Renders the driver's personal-data inputs as stateless fields. Each value comes from the caller
 * and each edit goes back through its callback, so text changes only when the caller feeds the new
 * value back in. The single bloqueado flag disables all four fields at once. Only the phone edit
 * is reshaped before it reaches the caller.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.geodriver.ui.theme.GeoDesignSystem

// Personal-data section of the driver registration form:
// name and last name in one row, then phone and email fields.
@Composable
private fun PasoDatosPersonales(
    nombre: String,
    onNombre: (String) -> Unit,
    apellido: String,
    onApellido: (String) -> Unit,
    telefono: String,
    onTelefono: (String) -> Unit,
    correo: String,
    onCorreo: (String) -> Unit,
    bloqueado: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.estandar)) {
        // Both fields get weight 1f, so they split the row width equally. Top alignment keeps
        // their tops level if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio), verticalAlignment = Alignment.Top) {
            CampoRegistro(
                etiqueta = "Nombre",
                valor = nombre,
                onValueChange = onNombre,
                textoPlaceholder = "Camilo",
                tipoTeclado = KeyboardType.Text,
                modifier = Modifier.weight(1f),
                habilitado = !bloqueado
            )
            CampoRegistro(
                etiqueta = "Apellido",
                valor = apellido,
                onValueChange = onApellido,
                textoPlaceholder = "Ruiz",
                tipoTeclado = KeyboardType.Text,
                modifier = Modifier.weight(1f),
                habilitado = !bloqueado
            )
        }
        // Digits are filtered before truncation, so separators don't use up the limit. For
        // example, "300-123-45678" becomes "30012345678" and then "3001234567". The helper text
        // counts the caller's current value, not the raw keystrokes.
        CampoRegistro(
            etiqueta = "Celular",
            valor = telefono,
            // Keep only digits, at most 10
            onValueChange = { entrada -> onTelefono(entrada.filter(Char::isDigit).take(10)) },
            textoPlaceholder = "300 000 0000",
            tipoTeclado = KeyboardType.Phone,
            icono = Icons.Default.Phone,
            textoAyuda = "${telefono.length} de 10 dígitos",
            habilitado = !bloqueado
        )
        // Unlike the phone field, the email text is passed to onCorreo unchanged, with no
        // filtering or format check here.
        CampoRegistro(
            etiqueta = "Correo electrónico",
            valor = correo,
            onValueChange = onCorreo,
            textoPlaceholder = "camilo@correo.example",
            tipoTeclado = KeyboardType.Email,
            icono = Icons.Default.Email,
            habilitado = !bloqueado
        )
    }
}
