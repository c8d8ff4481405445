package com.example.geodriver.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Monospace digits keep the chip's width steady as the count changes.
 */
@Composable
private fun FichaContador(icono: ImageVector, valor: Int, descripcion: String) {
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.chip)
            .background(GeoDesignSystem.Colors.neutro)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icono,
            contentDescription = descripcion,
            tint = GeoDesignSystem.Colors.textoMuteado,
            modifier = Modifier.size(11.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = valor.toString(),
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Interruptor deslizante: una píldora (track) y un pulgar que se desliza
 * hacia el lado activo con física de resorte.
 */
@Composable
private fun InterruptorLibreOcupado(libre: Boolean, onToggle: () -> Unit, compacto: Boolean) {
    val anchoTrack = if (compacto) 104.dp else 138.dp
    val tamañoPulgar = if (compacto) 51.dp else 68.dp
    val pad = 3.dp

    // The thumb rests 3dp from the left edge when libre and 3dp from the right edge otherwise. In
    // compact mode that is 104 - 51 - 3 = 50dp; in normal mode it is 138 - 68 - 3 = 67dp. A
    // damping ratio of 0.5 lets the thumb overshoot and bounce before settling.
    val desplazamiento by animateDpAsState(
        targetValue = if (libre) pad else (anchoTrack - tamañoPulgar - pad),
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "deslizarEstado"
    )
    // The color fades over a fixed 300ms while the position follows the spring, so the two
    // animations can finish at different moments.
    val colorPulgar by animateColorAsState(
        targetValue = if (libre) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.ambar,
        animationSpec = tween(300),
        label = "colorPulgar"
    )

    // The track is 6dp taller than the thumb (44 vs 38, or 46 vs 40), which leaves the same 3dp
    // gap above and below as at the sides. Clipping comes before background and clickable, so both
    // stay inside the pill shape.
    Box(
        modifier = Modifier
            .width(anchoTrack)
            .height(if (compacto) 44.dp else 46.dp)
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(GeoDesignSystem.Colors.superficieAlta)
            .clickable { onToggle() },
        contentAlignment = Alignment.CenterStart
    ) {
        // Pulgar deslizante
        Box(
            Modifier
                .offset(x = desplazamiento)
                .width(tamañoPulgar)
                .height(if (compacto) 38.dp else 40.dp)
                .clip(GeoDesignSystem.Shapes.pildora)
                .background(colorPulgar)
        )
        // Etiquetas (Libre a la izquierda, Ocupado a la derecha)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two labels split the track width equally. They are drawn after the thumb, so
            // they sit on top of it. The label under the thumb switches to textoSobreColor.
            Text(
                "Libre",
                modifier = Modifier.weight(1f),
                color = if (libre) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
                fontSize = if (compacto) 11.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Text(
                "Ocupado",
                modifier = Modifier.weight(1f),
                color = if (!libre) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
                fontSize = if (compacto) 11.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
