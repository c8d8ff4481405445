package com.example.geodriver.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.geodriver.ui.theme.GeoDesignSystem

private fun readPaso(state: MutableIntState): Int = state.intValue
private fun readNombre(state: MutableState<String>): String = state.value
private fun readApellido(state: MutableState<String>): String = state.value
private fun readCelular(state: MutableState<String>): String = state.value
private fun readCorreo(state: MutableState<String>): String = state.value
private fun readPlaca(state: MutableState<String>): String = state.value
private fun readMarca(state: MutableState<String>): String = state.value
private fun readMarcaOtra(state: MutableState<String>): String = state.value
private fun readLinea(state: MutableState<String>): String = state.value
private fun readAnio(state: MutableState<String>): String = state.value
private fun readColor(state: MutableState<String>): String = state.value
private fun readContrasena(state: MutableState<String>): String = state.value
fun readTexto(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }



/**
 * Devuelve el mensaje de validación para el paso actual, o `null` si el paso
 * es válido.
 *
 * Del correo solo se comprueba que contenga `@` y `.`.
 */
private fun validarPaso(
    nombre: MutableState<String>,
    apellido: MutableState<String>,
    celular: MutableState<String>,
    correo: MutableState<String>,
    placa: MutableState<String>,
    marca: MutableState<String>,
    marcaOtra: MutableState<String>,
    linea: MutableState<String>,
    anio: MutableState<String>,
    color: MutableState<String>,
    contrasena: MutableState<String>,
    paso: Int,
): String? = when (paso) {
    // Checks run in order and the first failure is the only message returned, so order sets which
    // error the user sees first.
    1 -> when {
        readPlaca(placa).isBlank() -> "La placa es obligatoria"
        readMarca(marca).isBlank() -> "Elige la marca de tu vehículo"
        // The free-text brand is required only when "Otra" is chosen, and the comparison is exact
        // and case-sensitive.
        readMarca(marca) == "Otra" && readMarcaOtra(marcaOtra).isBlank() -> "Escribe el nombre de la marca"
        readLinea(linea).isBlank() -> "Indica la línea del vehículo"
        readAnio(anio).isBlank() -> "Elige el año del vehículo"
        readColor(color).isBlank() -> "Elige el color de tu vehículo"
        else -> null
    }
    0 -> when {
        readNombre(nombre).isBlank() -> "El nombre es obligatorio"
        // The blank check runs first, so this sees only non-blank names; " a " trims to "a"
        // (length 1) and fails.
        readNombre(nombre).trim().length < 2 -> "El nombre debe tener al menos 2 caracteres"
        readApellido(apellido).isBlank() -> "El apellido es obligatorio"
        readApellido(apellido).trim().length < 2 -> "El apellido debe tener al menos 2 caracteres"
        // The raw text is measured without trimming, so "300123456 " (10 characters) passes. Empty
        // input also fails here, so no separate blank check is needed.
        readCelular(celular).length != 10 -> "El celular debe tener exactamente 10 dígitos"
        readCorreo(correo).isBlank() -> "El correo es obligatorio"
        !readCorreo(correo).contains("@") || !readCorreo(correo).contains(".") ->
            "Correo electrónico inválido"
        else -> null
    }
    else -> if (readContrasena(contrasena).length < 6) "La contraseña debe tener al menos 6 caracteres" else null
}

/** Cabecera con flecha para volver y la barra de progreso. */
@Composable
private fun CabeceraRegistro(paso: Int, onAtras: () -> Unit, habilitado: Boolean) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Flecha de retorno.
            Box(
                modifier = Modifier
                    .size(GeoDesignSystem.Spacing.minTouchTarget)
                    .clip(CircleShape)
                    .clickable(enabled = habilitado, onClick = onAtras),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver",
                    tint = GeoDesignSystem.Colors.textoPrincipal,
                    modifier = Modifier.size(22.dp),
                )
            }
            // Equal weights on both sides keep the lockup centered between the arrow and the
            // balancing block.
            Spacer(Modifier.weight(1f))
            LockupTramo(24.dp)
            Spacer(Modifier.weight(1f))
            // Bloque que equilibra la flecha de la izquierda para dejar el lockup centrado.
            Spacer(Modifier.size(GeoDesignSystem.Spacing.minTouchTarget))
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
        // The bar receives the same step index used by the validation.
        BarraProgreso(paso)
    }
}
