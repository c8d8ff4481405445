package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Year selector: a bordered row that opens a dropdown menu of years.
@Composable
private fun SelectorAnio(
    anio: String,
    anios: List<String>,
    onAnio: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so the open state resets on configuration changes.
    var open by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        EtiquetaGrupo("Año")
        // The Box anchors the DropdownMenu to this row, so the menu opens at the selector rather
        // than at the screen corner.
        Box {
            // When enabled is false the row ignores taps, so the menu cannot be opened.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .border(
                        width = if (open) 1.5.dp else GeoDesignSystem.Size.bordeFino,
                        color = if (open) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.bordeDivisor,
                        shape = GeoDesignSystem.Shapes.boton,
                    )
                    .clickable(enabled = enabled) { open = true }
                    .padding(horizontal = GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty anio shows the muted "Elegir" placeholder; weight(1f) keeps the arrow
                // at the right edge.
                Text(
                    modifier = Modifier.weight(1f),
                    text = anio.ifEmpty { "Elegir" },
                    color = if (anio.isEmpty()) GeoDesignSystem.Colors.textoMuteado else GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
                Icon(
                    imageVector = if (open) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                    contentDescription = "Elegir año",
                    tint = GeoDesignSystem.Colors.textoSecundario,
                )
            }

            // Height is capped at 280 dp so a long year list scrolls inside the menu instead of
            // covering the screen.
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .heightIn(max = 280.dp),
            ) {
                // The selector keeps no year of its own: picking an option only reports it through
                // onAnio and closes the menu, so the shown value changes only when the caller
                // passes a new anio. An empty anios list opens an empty menu.
                anios.forEach { opcion ->
                    DropdownMenuItem(
                        text = {
                            // The currently chosen year is highlighted
                            Text(
                                text = opcion,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = if (opcion == anio) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            onAnio(opcion)
                            open = false
                        },
                    )
                }
            }
        }
    }
}
