package com.example.geodriver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// El mismo rojo de BarriosNuevosScreen.
private val Rojo = Color(0xFFE53935)

/**
 * The RowScope receiver means these fill a Row-based content slot. Pasar is drawn smaller than
 * Tomar (icon 14 dp vs 16 dp, gap 3 dp vs 4 dp, text 12 sp vs 13 sp).
 */
object BotonesServicioDialog {

    /**
     * Botón Pasar
     */
    internal val botonPasar: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Rojo
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(text = "Pasar", color = Rojo, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * Botón Tomar
     */
    internal val botonTomar: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Tomar", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
