package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Password step and summary of the driver registration.
 */
@Composable
private fun PasoSeguridad(
    password: String,
    onPassword: (String) -> Unit,
    nombreCompleto: String,
    placa: String,
    vehiculo: String,
    color: String,
    mostrarError: Boolean
) {
    // Visibility is local to this step and always starts hidden. It is not passed back to the
    // caller.
    var visible by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.largo),
        horizontalAlignment = Alignment.Start
    ) {
        CampoRegistro(
            valor = password,
            onValorChange = onPassword,
            etiqueta = "Contraseña",
            icono = Icons.Default.Lock,
            placeholder = "Mínimo 6 caracteres",
            tipoTeclado = KeyboardType.Password,
            ocultar = !visible,
            trailing = {
                IconButton(onClick = { visible = !visible }) {
                    // The icon shows the action a tap will take. While the password is shown, it
                    // offers VisibilityOff.
                    Icon(
                        imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (visible) "Ocultar contraseña" else "Mostrar contraseña",
                        tint = GeoDesignSystem.Colors.textoTerciario
                    )
                }
            },
            soporte = when {
                // An empty password shows no support text, so no hint appears before the user
                // types.
                password.isEmpty() -> null
                // The 6 here must match the soporteValido check below. For example, 4 characters
                // shows "Faltan 2 caracteres", and 6 or more counts as valid.
                password.length < 6 -> "Faltan ${6 - password.length} caracteres"
                else -> "Contraseña válida"
            },
            soporteValido = password.length >= 6,
            mostrarError = mostrarError
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            EtiquetaGrupo("Revisá tus datos")
            // Clip comes before background so the fill follows the card shape. Padding comes last
            // so the content sits inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GeoDesignSystem.Shapes.tarjeta)
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .border(
                        GeoDesignSystem.Size.bordeFino,
                        GeoDesignSystem.Colors.bordeDivisor,
                        GeoDesignSystem.Shapes.tarjeta
                    )
                    .padding(GeoDesignSystem.Spacing.estandar),
                verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                horizontalAlignment = Alignment.Start
            ) {
                // ifBlank turns empty or whitespace-only values into a dash, so every summary row
                // still shows a value.
                FilaConfirmacion("Conductor", nombreCompleto.ifBlank { "—" })
                FilaConfirmacion("Placa", placa.ifBlank { "—" }, enAcento = true)
                FilaConfirmacion("Vehículo", vehiculo.ifBlank { "—" })
                FilaConfirmacion("Color", color.ifBlank { "—" })
            }
        }
    }
}
