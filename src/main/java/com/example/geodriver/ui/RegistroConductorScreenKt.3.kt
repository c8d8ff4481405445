package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * A labeled, single-line outlined field with optional helper text below. The monospace flag sets
 * the font for both the typed value and the placeholder. A password field is masked and never
 * auto-capitalized.
 */
@Composable
private fun CampoRegistro(
    etiqueta: String,
    valor: String,
    onValueChange: (String) -> Unit,
    textoPlaceholder: String,
    tipoTeclado: KeyboardType,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    esContrasena: Boolean = false,
    monospace: Boolean = false,
    textoAyuda: String? = null,
    esExito: Boolean = false,
    habilitado: Boolean = true
) {
    // Capitalization is Words only for plain text fields that are not passwords. Password, email,
    // number and other keyboard types get none, so typed values are not altered.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Etiqueta superior
        EtiquetaGrupo(etiqueta)

        // COMPONENTE FILA: Input Field Outlined
        OutlinedTextField(
            value = valor,
            onValueChange = onValueChange,
            enabled = habilitado,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp),
            textStyle = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
            ),
            placeholder = {
                // Fuente monospace para placeholders cuando es código o datos técnicos
                Text(
                    text = textoPlaceholder,
                    style = TextStyle(
                        fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
                        fontSize = 14.sp
                    ),
                    color = GeoDesignSystem.Colors.textoInactivo
                )
            },
            leadingIcon = icono?.let {
                {
                    // With a null icono the leading slot is null, so no space is reserved. The
                    // icon is decorative and the label above carries the meaning, hence the null
                    // content description.
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = GeoDesignSystem.Colors.textoMuteado
                    )
                }
            },
            trailingIcon = trailingIcon,
            visualTransformation = if (esContrasena) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = if (!esContrasena && tipoTeclado == KeyboardType.Text) KeyboardCapitalization.Words else KeyboardCapitalization.None,
                keyboardType = tipoTeclado
            ),
            singleLine = true,
            shape = GeoDesignSystem.Shapes.boton,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
                unfocusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
                focusedBorderColor = GeoDesignSystem.Colors.primario,
                unfocusedBorderColor = GeoDesignSystem.Colors.bordeDivisor,
                focusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
                unfocusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
                disabledContainerColor = GeoDesignSystem.Colors.superficieAlta,
                cursorColor = GeoDesignSystem.Colors.primario
            )
        )

        // MICROTEXTOS DE AYUDA Y FEEDBACK DE VALIDACIÓN
        if (textoAyuda != null) {
            // Only a non-null textoAyuda adds this row; an empty string still adds the top
            // padding. esExito changes only this text's color and has no effect without helper
            // text.
            Text(
                text = textoAyuda,
                color = if (esExito) GeoDesignSystem.Colors.exito else GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }
}

/**
 * Chip seleccionable emulando radio buttons elegantes para el formulario
 */
@Composable
private fun ChipSeleccionable(
    texto: String,
    seleccionado: Boolean,
    onClick: () -> Unit
) {
    // Clip comes before background so the fill follows the pill shape, and before clickable so the
    // touch ripple stays inside it. The border repeats the same shape. Padding comes last, so it
    // lies inside the tappable area. The minimum height keeps a short chip at touch-target size.
    Box(
        modifier = Modifier
            .heightIn(min = GeoDesignSystem.Spacing.minTouchTarget)
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(
                if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.superficieTarjeta
            )
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.pildora
            )
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.estandar),
        contentAlignment = Alignment.Center
    ) {
        // A single line keeps every chip the same height; longer text is cut off rather than
        // wrapped.
        Text(
            text = texto,
            fontSize = 13.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Medium,
            color = if (seleccionado) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
            maxLines = 1
        )
    }
}
