/*
 * Draws a bottom navigation bar label in 10 sp text, bold when its item is selected and medium
 * weight otherwise.
 */
package com.example.geodriver.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun BottomNavBarLabel(label: String, seleccionado: Boolean) {
    Text(
        text       = label,
        fontSize   = 10.sp,
        fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Medium
    )
}
