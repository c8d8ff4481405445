package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Barra de estado superior compacta.
 *
 *  · Izquierda group: indicador de conexión + tiempo conectado + toggle conexión.
 *  · Centro: 2 chips (bandejas) más toggle libre/ocupado.
 *  · Derecha: botón mapa.
 */
@Composable
private fun BarraEstado(
    enLinea: Boolean,
    segundosConectado: Int,
    recibidasHoy: Int,
    tomadasHoy: Int,
    onToggleConexion: () -> Unit,
    onToggleDisponible: () -> Unit,
    onAbrirMapa: () -> Unit
) {
    // One accent colour, Primario when online and Ambar otherwise, drives the tint, border, label
    // and status circle together.
    val accentColor = if (enLinea) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.ambar

    // Modifier order matters here. The shadow comes before the clip so the clip does not cut it
    // off. The clip comes before both backgrounds so they take the panel's rounded shape. The
    // gradient is drawn over the solid surface, and the padding comes last so it only insets the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = GeoDesignSystem.Shapes.panel,
                clip = false
            )
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .background(
                Brush.horizontalGradient(
                    listOf(accentColor.copy(alpha = 0.1f), Color.Transparent)
                )
            )
            .border(
                GeoDesignSystem.Size.bordeFino,
                accentColor.copy(alpha = 0.3f),
                GeoDesignSystem.Shapes.panel
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ─── Grupo izquierdo: indicador + toggle conexión ──────────
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(GeoDesignSystem.Shapes.chip)
                .clickable { onToggleConexion() }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CirculoEstadoPulsante(true, enLinea, accentColor, true)
            Spacer(modifier = Modifier.width(6.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = if (enLinea) "En línea" else "Ocupado",
                    color = accentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Monospace keeps every digit the same width, so the row does not shift as the
                // counter ticks.
                Text(
                    text = formatearTiempoConectado(segundosConectado),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = GeoDesignSystem.Colors.textoMuteado,
                    maxLines = 1
                )
            }
        }

        Spacer(Modifier.width(4.dp))

        // ─── Grupo central: bandejas + toggle libre/ocupado ────────
        FichaContador(Icons.Default.Inbox, recibidasHoy, "Recibidas hoy")
        Spacer(Modifier.width(4.dp))
        FichaContador(Icons.Default.CheckCircle, tomadasHoy, "Tomadas hoy")
        Spacer(Modifier.width(7.dp))
        // This switch reads the same enLinea flag as the connection indicator, but it reports taps
        // through its own callback.
        InterruptorLibreOcupado(enLinea, onToggleDisponible, true)

        Spacer(Modifier.width(6.dp))

        // ─── Grupo derecho: botón mapa ─────────────────────────────
        BotonCircularMarca(
            Icons.Default.Public,
            "Abrir mapa",
            onAbrirMapa,
            38.dp
        )
    }
}
