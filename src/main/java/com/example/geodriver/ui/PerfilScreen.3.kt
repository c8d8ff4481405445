package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun AvatarConSello(iniciales: String) {
    // Both children share this Box, so the badge is drawn last and overlaps the avatar's
    // bottom-right corner.
    Box(contentAlignment = Alignment.BottomEnd) {
        // Avatar principal con anillo degradado de marca.
        Box(
            modifier = Modifier
                .size(66.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(GeoDesignSystem.Colors.primario, GeoDesignSystem.Colors.marcaProfunda),
                    ),
                )
                .padding(2.5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Fills what is left after the 2.5dp padding, 66 − 2 × 2.5 = 61dp, so the gradient
            // shows only as a 2.5dp ring around this circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center,
            ) {
                // Shown unchanged with no truncation, so only short initials fit the 61dp circle
                // at 23sp.
                Text(
                    text = iniciales,
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Sello verificado (badge con borde del color del fondo para "cortar").
        Box(
            modifier = Modifier
                .size(21.dp)
                .clip(CircleShape)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .padding(1.5.dp)
                .clip(CircleShape)
                .background(GeoDesignSystem.Colors.primario),
            contentAlignment = Alignment.Center,
        ) {
            // The primary disc under this icon is 21 − 2 × 1.5 = 18dp, because padding sits
            // between the two clip/background pairs.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Verificado",
                modifier = Modifier.size(12.dp),
                tint = GeoDesignSystem.Colors.textoSobreColor,
            )
        }
    }
}

@Composable
private fun SelloVerificado() {
    // Clipping comes before background so the fill takes the pill shape, and padding after it
    // keeps the fill under the inset.
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(GeoDesignSystem.Colors.primarioFondo)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description, because the text beside it already says the same thing to accessibility
        // services.
        Icon(
            imageVector = Icons.Default.Verified,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = GeoDesignSystem.Colors.primario,
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = "CONDUCTOR VERIFICADO",
            color = GeoDesignSystem.Colors.primarioTexto,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
    }
}
