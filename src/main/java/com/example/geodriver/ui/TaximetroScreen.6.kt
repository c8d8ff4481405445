package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

// This part of the screen file holds two composables: the trip history tab, which shows
// a placeholder when there are no finished trips and otherwise a reversed list of them,
// and a small uppercase section title with an accent bar.
@Composable
private fun PestanaHistorial() {
    val historial = TaximetroEngine.historialDia

    if (historial.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.panel)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
                .padding(vertical = GeoDesignSystem.Spacing.extraLargo),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(54.dp)
                    .clip(CircleShape).background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.DirectionsCar,
                    contentDescription = null,
                    modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                    tint = GeoDesignSystem.Colors.textoMuteado
                )
            }
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.medio))
            Text(
                text  = "Sin carreras hoy",
                style = GeoDesignSystem.Typography.subtitulo
            )
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraChico))
            Text(
                text      = "Las carreras finalizadas aparecerán acá",
                style     = GeoDesignSystem.Typography.etiqueta,
                textAlign = TextAlign.Center
            )
        }
        // Returning here keeps the list and its summary panels from also being composed, so the
        // placeholder fully replaces them when there are no trips.
        return
    }

    LazyColumn(
        modifier            = Modifier.fillMaxSize(),
        contentPadding      = PaddingValues(
            bottom = GeoDesignSystem.Spacing.extraLargo
        ),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico)
    ) {
        // The day summary and statistics panels are list items, so they scroll with the trips and
        // only appear once there is at least one finished trip.
        item { ResumenDiaPanel() }
        item { EstadisticasHistorialPanel() }

        // Newest trips first
        items(historial.asReversed()) { sm ->
            SmtchipHistorialItem(sm)
        }
    }
}

/**
 * Section title: a short accent bar followed by the label in uppercase.
 */
@Composable
private fun TituloSeccionTaxi(texto: String) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 3 × 12 dp bar, sized to sit beside the 11 sp label text.
        Box(
            modifier = Modifier.width(3.dp).height(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(GeoDesignSystem.Colors.primario)
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            texto.uppercase(),
            color         = GeoDesignSystem.Colors.textoSecundario,
            fontSize      = 11.sp,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 1.3.sp
        )
    }
}
