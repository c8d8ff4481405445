/*
 * Wraps screen content in a Scaffold with the app's background color, optional top and bottom
 * bars, and a side margin that grows on wide screens so the content column stays centered.
 */
package com.example.geodriver.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
fun GeoPantallaBase(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    val configuration = LocalConfiguration.current
    
    // The integer math splits the width beyond 620dp between both sides: 1000dp gives (1000 - 620)
    // / 2 = 190dp per side, while 600dp gives -10, raised to the 16dp floor.
    val margenLateral = if (configuration.screenWidthDp >= 600) {
        // En pantallas muy grandes, centrar el contenido con un max-width visual
        ((configuration.screenWidthDp - 620) / 2).coerceAtLeast(16).dp
    } else {
        16.dp
    }

    Scaffold(
        topBar = topBar,
        bottomBar = bottomBar,
        containerColor = GeoDesignSystem.Colors.fondoPantalla
    ) { paddingValues ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = margenLateral),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
