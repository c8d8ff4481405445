/*
 * Holds two composable lambdas typed as slot content (`@Composable () -> Unit`), so a caller can
 * pass them straight to a slot parameter: a phone-prefix row and a lock icon. Both icons are 18 dp
 * and tinted with the design system's muted text color, so they look alike side by side.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Object properties are initialized once, on first access, so every caller reuses the same lambda
 * instances.
 */
object AdornosLogin {

    /**
     * Prefijo de teléfono
     */
    internal val prefijoTelefono: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(start = GeoDesignSystem.Spacing.medio),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.Phone,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = GeoDesignSystem.Colors.textoMuteado
            )
            // The fixed "+57" is set in bold monospace, 8 dp after the icon.
            Text(
                text = "+57",
                modifier = Modifier.padding(start = 8.dp),
                color = GeoDesignSystem.Colors.textoSecundario,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Vertical divider: padding comes before width and background, so 8 dp of blank space
            // sits on each side and only the 1×20 dp area is painted (17 dp total width).
            Box(modifier = Modifier
                .padding(horizontal = 8.dp)
                .width(1.dp)
                .height(20.dp)
                .background(GeoDesignSystem.Colors.bordeDivisor))
        }
    }

    /**
     * Ícono de candado
     */
    internal val iconoCandado: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = GeoDesignSystem.Colors.textoMuteado
        )
    }
}
