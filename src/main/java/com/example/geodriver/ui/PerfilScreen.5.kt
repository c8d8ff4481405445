package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Tappable settings row with an icon, a title, a subtitle and a chevron.
@Composable
private fun FilaAjuste(
    titulo: String,
    subtitulo: String,
    icono: ImageVector,
    onClick: () -> Unit
) {
    // The click comes before the padding, so the whole padded row is the touch target. The 60dp
    // minimum height keeps short rows from shrinking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .padding(
                horizontal = GeoDesignSystem.Spacing.estandar,
                vertical = GeoDesignSystem.Spacing.medio
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(GeoDesignSystem.Colors.infoFondo),
            contentAlignment = Alignment.Center
        ) {
            // A null description makes screen readers skip the icon. The title and subtitle carry
            // the meaning.
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = GeoDesignSystem.Colors.info,
                modifier = Modifier.size(19.dp)
            )
        }

        Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))

        // The weight takes the width left over after the icon box and the chevron, which keeps the
        // chevron at the right edge.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // With maxLines = 1, long text is cut off instead of wrapping, so the row height stays
            // fixed.
            Text(
                text = titulo,
                maxLines = 1,
                style = GeoDesignSystem.Typography.subtitulo
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitulo,
                maxLines = 1,
                style = GeoDesignSystem.Typography.etiqueta
            )
        }

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = GeoDesignSystem.Colors.textoMuteado,
            modifier = Modifier.size(20.dp)
        )
    }
}

// Outlined logout button.
@Composable
private fun BotonCerrarSesion(onClick: () -> Unit) {
    // The clip comes before the border and the click so the ripple stays inside the button shape.
    // The border reuses that shape, and only the border is faded to 55% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GeoDesignSystem.Size.botonAlto)
            .clip(GeoDesignSystem.Shapes.boton)
            .border(
                width = 1.5.dp,
                color = GeoDesignSystem.Colors.alertaPeligro.copy(alpha = 0.55f),
                shape = GeoDesignSystem.Shapes.boton
            )
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.estandar),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is skipped by screen readers because the text next to it already says "Cerrar
        // sesión".
        Icon(
            imageVector = Icons.Default.Logout,
            contentDescription = null,
            tint = GeoDesignSystem.Colors.alertaPeligro,
            modifier = Modifier.size(GeoDesignSystem.Size.icono)
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text = "Cerrar sesión",
            style = GeoDesignSystem.Typography.botonAccion,
            color = GeoDesignSystem.Colors.alertaPeligro
        )
    }
}
