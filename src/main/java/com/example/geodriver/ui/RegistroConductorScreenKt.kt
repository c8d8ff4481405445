package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Vehicle plate preview: a bordered box holding the country label and the plate text.
@Composable
private fun VistaPreviaPlaca(placa: String) {
    // ── Clip de 8.dp y borde de 1.5.dp ──
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp)) // 8.dp de redondeo
            .background(GeoDesignSystem.Colors.placa)
            // 1.5.dp de grosor
            .border(
                width = 1.5.dp,
                color = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.45f),
                shape = RoundedCornerShape(8.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The column has no padding of its own, so this top padding and the plate text's bottom
        // padding set the inner margins. The 75% alpha makes the label look secondary to the plate
        // text.
        Text(
            text          = "COLOMBIA",
            modifier      = Modifier.padding(top = 4.dp),
            color         = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.75f),
            fontSize      = 8.sp,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 1.8.sp
        )
        // The plate text is shown exactly as passed. Monospace gives every character the same
        // width, so the box widens evenly with its length. The 18.dp side padding keeps characters
        // clear of the 8.dp corners.
        Text(
            text          = placa,
            modifier      = Modifier.padding(start = 18.dp, top = 1.dp, end = 18.dp, bottom = 8.dp),
            color         = GeoDesignSystem.Colors.sobrePlaca,
            fontSize      = 26.sp,
            fontWeight    = FontWeight.Bold,
            fontFamily    = FontFamily.Monospace,
            letterSpacing = 2.sp
        )
    }
}
