/*
 * Draws a bottom navigation bar icon at a fixed 21 dp size, with the label as its accessibility
 * content description.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun BottomNavBarIcon(icono: ImageVector, label: String) {
    Icon(
        imageVector        = icono,
        contentDescription = label,
        modifier           = Modifier.size(21.dp)
    )
}
