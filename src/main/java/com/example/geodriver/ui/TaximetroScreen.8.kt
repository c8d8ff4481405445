package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

// The filled and outlined action buttons, the button that closes the shift,
// and small state readers and writers used by the taximeter screen.

private fun readEstado(state: State<EstadoCarrera>): EstadoCarrera = state.value

// ─────────────────────────────────────────────────────────────────────────────
// COMPONENTES INTERNOS
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun BtnLleno(
    texto: String,
    color: Color,
    icono: ImageVector,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Modifier order matters here: clip comes before background and clickable so both the fill and
    // the touch ripple follow the button shape. Padding comes after clickable, so the padded edges
    // still respond to taps.
    Row(
        modifier = modifier
            .heightIn(min = 58.dp)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.medio),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the text beside it already labels the button, so it has
        // no content description.
        Icon(
            imageVector        = icono,
            contentDescription = null,
            modifier           = Modifier.size(23.dp),
            tint               = GeoDesignSystem.Colors.textoSobreColor,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        // maxLines = 1 keeps the label on one line. Without it, a long label would wrap and push
        // the row past its 58.dp minimum height.
        Text(
            text       = texto,
            color      = GeoDesignSystem.Colors.textoSobreColor,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines   = 1,
        )
    }
}

/**
 * Outlined variant of BtnLleno. The border uses the given color at 55% alpha, while the icon and
 * text use it at full strength. Nothing fills the background.
 */
@Composable
private fun BtnContorno(
    texto: String,
    color: Color,
    icono: ImageVector,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .heightIn(min = 58.dp)
            .clip(GeoDesignSystem.Shapes.boton)
            .border(1.5.dp, color.copy(alpha = 0.55f), GeoDesignSystem.Shapes.boton)
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.medio),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icono,
            contentDescription = null,
            modifier           = Modifier.size(23.dp),
            tint               = color,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text       = texto,
            color      = color,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines   = 1,
        )
    }
}

/**
 * A tap calls TaximetroEngine.cambioCompleto() directly. Nothing in this code asks the user to
 * confirm first.
 */
@Composable
private fun BotonCerrarTurno() {
    // The minimum height is minTouchTarget rather than 58.dp, so this smaller button still keeps a
    // usable tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GeoDesignSystem.Spacing.minTouchTarget)
            .clip(GeoDesignSystem.Shapes.boton)
            .clickable { TaximetroEngine.cambioCompleto() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = Icons.Default.RestartAlt,
            contentDescription = null,
            modifier           = Modifier.size(17.dp),
            tint               = GeoDesignSystem.Colors.textoMuteado,
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text       = "Cerrar turno",
            color      = GeoDesignSystem.Colors.textoMuteado,
            fontSize   = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Writes through intValue, so the Int is never boxed.
 */
private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSecondIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Reading value registers a snapshot read in whatever scope calls this function.
 */
private fun readPanelFloat(state: State<Float>): Float = state.value

private fun readBarraFloat(state: State<Float>): Float = state.value

private fun readPulsoFloat(state: State<Float>): Float = state.value
