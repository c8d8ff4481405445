package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.data.ContadorDiario
import com.example.geodriver.ui.theme.GeoDesignSystem

// Summary block of the profile: a section title above a row of three metric cards.
@Composable
private fun BloqueResumen() {
    Column {
        TituloSeccion("Resumen del mes")
        Row(
            horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly among the three cards after the fixed
            // spacing.
            Metrica(
                valor = "${ContadorDiario.serviciosTomados}",
                etiqueta = "Carreras",
                colorValor = GeoDesignSystem.Colors.textoPrincipal,
                modifier = Modifier.weight(1f),
            )
            // Rounds to whole kilometres with no decimals, e.g. 12.6 becomes "13". The format
            // follows the device's default locale.
            Metrica(
                valor = "${"%.0f".format(ContadorDiario.distanciaTotalKm)}",
                etiqueta = "Km",
                colorValor = GeoDesignSystem.Colors.textoPrincipal,
                modifier = Modifier.weight(1f),
            )
            Metrica(
                valor = "4.9",
                etiqueta = "Rating",
                colorValor = GeoDesignSystem.Colors.placa,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Metric card: a value above a muted, upper-cased caption.
@Composable
private fun Metrica(
    valor: String,
    etiqueta: String,
    colorValor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first so the row weight applies to the whole card. Clip precedes
    // background so the fill takes the card shape. Padding comes last, so it sits inside the
    // border.
    Column(
        modifier = modifier
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.tarjeta,
            )
            .padding(
                vertical = GeoDesignSystem.Spacing.estandar,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Limited to one line, so a long value is cut off instead of wrapping.
        Text(
            text = valor,
            color = colorValor,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        // uppercase() ignores the device locale, so captions upper-case the same everywhere.
        Text(
            text = etiqueta.uppercase(),
            color = GeoDesignSystem.Colors.textoMuteado,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.9.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
