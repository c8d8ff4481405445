package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
fun BottomNavBar(navController: NavController, rutaActual: String) {
    // Routes must equal the nav graph's routes and the rutaActual values passed in, since
    // selection is plain string equality; an unmatched rutaActual leaves no tab selected.
    val items = listOf(
        Triple("home", "Inicio", Icons.Default.Home),
        Triple("taximetro", "Taxímetro", Icons.Default.Speed),
        Triple("historial", "Ganancias", Icons.Default.AttachMoney),
        Triple("perfil", "Perfil", Icons.Default.Person)
    )
    // The fixed height overrides the component's default height.
    NavigationBar(
        modifier = Modifier.height(60.dp),
        containerColor = GeoDesignSystem.Colors.navFondo,
        tonalElevation = 0.dp
    ) {
        items.forEach { (ruta, etiqueta, icono) ->
            val selected = rutaActual == ruta
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (rutaActual != ruta) {
                        // Only navigates when the tapped tab is not already current, so tapping
                        // the active tab does nothing.
                        navController.navigate(ruta) {
                            // Patrón estándar de Navigation Compose para tabs:
                            // no apila pantallas al cambiar de tab y conserva el estado
                            popUpTo(navController.graph.startDestinationId) {
                                // Must stay paired with restoreState below: the popped tab's back
                                // stack is saved here and brought back when returning, and
                                // dropping either side resets the tab to its start screen.
                                saveState = true
                            }
                            // Prevents a second copy of the destination when it is already on top
                            // of the stack.
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(icono, contentDescription = etiqueta) },
                label = { Text(etiqueta) },
                colors = NavigationBarItemDefaults.colors(
                    // Tab seleccionado: ícono sobre la píldora de color primario.
                    selectedIconColor = GeoDesignSystem.Colors.textoSobreColor,
                    selectedTextColor = GeoDesignSystem.Colors.primario,
                    indicatorColor = GeoDesignSystem.Colors.primario,
                    unselectedIconColor = GeoDesignSystem.Colors.textoMuteado,
                    unselectedTextColor = GeoDesignSystem.Colors.textoMuteado
                )
            )
        }
    }
}

// ---------------------------------------------------------------------------
// HEADER
// ---------------------------------------------------------------------------

/** Título de sección con una franja de acento delante, en mayúsculas y color secundario, con una acción opcional al final. */
@Composable
internal fun TituloSeccion(texto: String, acción: (@Composable () -> Unit)? = null) {
    // SpaceBetween pushes the optional action to the far end; with no action, the title stays at
    // the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(GeoDesignSystem.Colors.primario)
            )
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // Kotlin's uppercase() is locale-invariant, so the text is the same whatever the
            // device language.
            Text(
                text = texto.uppercase(),
                color = GeoDesignSystem.Colors.textoSecundario,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.3.sp
            )
        }
        // A null action renders nothing.
        acción?.invoke()
    }
}
