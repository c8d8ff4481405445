package com.example.geodriver.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Segmented progress bar: steps before the current one and the current one are filled.
@Composable
private fun BarraProgreso(pasoActual: Int) {

    val pasos = listOf("Datos", "Vehículo", "Clave")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GeoDesignSystem.Spacing.chico, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // pasoActual is a zero-based index into pasos. With 1, "Datos" and "Vehículo" are filled
        // and "Clave" is empty. Any value above 2 fills all segments, and a negative one fills
        // none.
        pasos.forEachIndexed { i, label ->
            val completado = i < pasoActual
            val activo = i == pasoActual
            // Each step keeps its own animation, and the fixed-length list keeps these calls in
            // the same order across recompositions. A change in pasoActual fills or empties
            // segments over 320 ms.
            val progreso by animateFloatAsState(targetValue = if (completado || activo) 1f else 0f, animationSpec = tween(320),
                label = "progresoPaso")
            // Equal weights give each step the same width.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(GeoDesignSystem.Colors.superficieAlta),
                    contentAlignment = Alignment.TopStart
                ) {
                    // progreso is the fraction of the track's width, from 0 to 1. At 0 the inner
                    // bar has no width.
                    Box(
                        modifier = Modifier.fillMaxWidth(progreso).fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp)).background(GeoDesignSystem.Colors.primario)
                    )
                }
                Spacer(modifier = Modifier.height(5.dp))
                // Only the active step's label is highlighted. Completed steps stay muted even
                // though their bars are filled.
                Text(
                    text = label.uppercase(), color = if (activo) GeoDesignSystem.Colors.primarioTexto
                else GeoDesignSystem.Colors.textoMuteado, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.9.sp, maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun TituloPaso(titulo: String, detalle: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = titulo, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 27.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = detalle, color = GeoDesignSystem.Colors.textoSecundario,
            fontSize = 14.sp, lineHeight = 19.sp)
    }
}
