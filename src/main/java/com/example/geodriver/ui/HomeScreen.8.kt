package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun BotonCircularMarca(
    icono: ImageVector,
    descripcion: String,
    onClick: () -> Unit,
    tamano: Dp = GeoDesignSystem.Size.botonCircular,
    modifier: Modifier = Modifier
) {
    // Clip comes before background and clickable, so the gradient and the press ripple both stay
    // inside the circle rather than the square bounds.
    Box(
        modifier = modifier
            .size(tamano)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        GeoDesignSystem.Colors.primarioClaro,
                        GeoDesignSystem.Colors.primarioOscuro
                    )
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The description comes from the caller because the icon is the button's only content, so
        // screen readers announce it.
        Icon(
            imageVector = icono,
            contentDescription = descripcion,
            modifier = Modifier.size(GeoDesignSystem.Size.icono),
            tint = GeoDesignSystem.Colors.textoSobreColor
        )
    }
}

@Composable
private fun Divisor(margen: Dp = 0.dp) {
    // Padding is applied before background, so the line is inset by margen on each side; with the
    // default of zero it spans the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = margen)
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

@Composable
private fun EstadoVacio(
    titulo: String,
    subtitulo: String,
    icono: ImageVector
) {
    // Clip precedes background and border so all three follow the panel shape; padding comes last
    // so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta.copy(alpha = 0.5f))
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.panel
            )
            .padding(
                horizontal = GeoDesignSystem.Spacing.estandar,
                vertical = GeoDesignSystem.Spacing.extraLargo
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(54.dp).clip(CircleShape)
                .background(GeoDesignSystem.Colors.primarioFondo),
            contentAlignment = Alignment.Center
        ) {
            // No description, so screen readers skip the icon; the title and subtitle below carry
            // the meaning.
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                tint = GeoDesignSystem.Colors.primario
            )
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
        Text(
            text = titulo,
            style = GeoDesignSystem.Typography.subtitulo
        )
        Spacer(Modifier.height(GeoDesignSystem.Spacing.extraChico))
        Text(
            text = subtitulo,
            style = GeoDesignSystem.Typography.etiqueta,
            textAlign = TextAlign.Center
        )
    }
}
