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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Card shown when no shift is running.
// It lays out the status icon and captions, and a button that starts the shift.
@Composable
private fun TarjetaIniciarTurno(onIniciar: () -> Unit) {
    // Shadow comes before clip and uses clip = false so it is drawn outside the panel shape;
    // clipping first would cut it off. Background and border follow the clip so they take the
    // rounded shape, and padding is last so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, GeoDesignSystem.Shapes.panel, clip = false)
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.panel,
            )
            .padding(GeoDesignSystem.Spacing.estandar)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the captions beside it carry the
                // meaning.
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                    tint = GeoDesignSystem.Colors.textoSecundario,
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
            // weight(1f) gives the captions only the width left after the icon, so maxLines = 1
            // cuts long text instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Fuera de turno",
                    maxLines = 1,
                    style = GeoDesignSystem.Typography.subtitulo,
                )
                Text(
                    "No estás recibiendo servicios",
                    maxLines = 1,
                    style = GeoDesignSystem.Typography.etiqueta,
                )
            }
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
        // Clip comes before clickable so the press ripple stays inside the button shape. heightIn
        // sets only a minimum, so the button can still grow with larger text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GeoDesignSystem.Size.botonAlto)
                .clip(GeoDesignSystem.Shapes.boton)
                .background(GeoDesignSystem.Colors.primario)
                .clickable { onIniciar() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative, like the clock icon, since the label says what the button does.
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(GeoDesignSystem.Size.iconoGrande),
                tint = GeoDesignSystem.Colors.textoSobreColor,
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            Text(
                "Iniciar turno",
                color = GeoDesignSystem.Colors.textoSobreColor,
                style = GeoDesignSystem.Typography.botonAccion,
            )
        }
    }
}
