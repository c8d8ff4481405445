/*
 * Draws the app mark from a single drawable, either alone or as a lockup beside the app name. Both
 * composables take one size in dp that sets the square image. LockupTramo also derives the row
 * height, the gap and the text size from that size, so the whole lockup scales as one unit.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.R
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * La marca Tramo, dibujada con `R.drawable.marca_tramo`.
 */
@Composable
fun MarcaTramo(size: Dp, modifier: Modifier = Modifier) {
    // The standalone mark carries the app name as its content description, so screen readers
    // announce it.
    Image(
        painter = painterResource(id = R.drawable.marca_tramo),
        contentDescription = stringResource(R.string.app_name),
        modifier = modifier.size(size),
    )
}

/**
 * El lockup completo: marca + nombre de la app (Bold, -0.5sp tracking).
 */
@Composable
fun LockupTramo(
    size: Dp,
    modifier: Modifier = Modifier,
    textColor: Color = GeoDesignSystem.Colors.textoPrincipal,
) {
    // For size = 40.dp the gap is 8.8.dp and the text is 28sp.
    Row(
        modifier = modifier.height(size),
        horizontalArrangement = Arrangement.spacedBy(size * 0.22f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the Text beside it already reads the app name, and a
        // screen reader would otherwise say it twice.
        Image(
            painter = painterResource(id = R.drawable.marca_tramo),
            contentDescription = null,
            modifier = Modifier.size(size),
        )
        // maxLines = 1 keeps the name on a single line inside the fixed row height.
        Text(
            text = stringResource(R.string.app_name),
            color = textColor,
            fontSize = (size.value * 0.70f).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.5).sp,
            maxLines = 1,
        )
    }
}
