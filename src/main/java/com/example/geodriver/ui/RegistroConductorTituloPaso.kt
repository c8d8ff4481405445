/*
 * Draws a heading block: a large bold title over a smaller detail line in the secondary text
 * colour, stacked in a column that takes the full width.
 */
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

/**
 * Both strings are shown as given, with no line limit or truncation, so a long detail wraps onto
 * as many lines as it needs.
 */
@Composable
private fun TituloPaso(titulo: String, detalle: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = titulo, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 27.sp, fontWeight = FontWeight.Bold)
        // The 4dp gap is a fixed value rather than a GeoDesignSystem.Spacing entry, so theme
        // spacing changes do not move the title and detail apart.
        Spacer(modifier = Modifier.height(4.dp))
        // A 19sp line height on 14sp text leaves 5sp between wrapped lines of the detail.
        Text(text = detalle, color = GeoDesignSystem.Colors.textoSecundario,
            fontSize = 14.sp, lineHeight = 19.sp)
    }
}
