/*
 * Draws the vehicle step of a driver registration form with no state of its own: each value
 * arrives as a parameter and each edit leaves through its callback, so the caller holds and
 * updates the data. The plate is normalised as it is typed and previewed once it has content.
 * Brands are picked from fixed chips, and the "Otra" chip opens a free-text field. Line and year
 * share one row, and colours are laid out in rows of five. `habilitado` is passed only to the text
 * fields and the year selector.
 */
package com.example.geodriver.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * The "Otra" entry must stay spelled exactly like the check that reveals the free-text brand
 * field, or that field can never appear.
 */
private val marcasVehiculo = listOf(
    "Chevrolet", "Renault", "Kia", "Hyundai", "Nissan", "Toyota",
    "Mazda", "Ford", "Suzuki", "Mitsubishi", "Volkswagen", "Otra"
)

// Vehicle step of the registration: plate, brand, line, year and colour.
@Composable
private fun PasoVehiculo(
    placa: String,
    onPlaca: (String) -> Unit,
    marca: String,
    onMarca: (String) -> Unit,
    marcaOtra: String,
    onMarcaOtra: (String) -> Unit,
    linea: String,
    onLinea: (String) -> Unit,
    anio: String,
    onAnio: (String) -> Unit,
    anios: List<String>,
    color: String,
    onColor: (String) -> Unit,
    habilitado: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.largo)) {
        Column {
            // Input is uppercased and cut to 8 characters before it reaches onPlaca, so typing
            // "abc1234xyz" reports "ABC1234X".
            CampoRegistro(
                etiqueta = "Placa",
                valor = placa,
                onValueChange = { onPlaca(it.uppercase().take(8)) },
                textoPlaceholder = "XYZ123",
                tipoTeclado = KeyboardType.Text,
                habilitado = habilitado
            )
            // The preview stays hidden while the plate is empty or contains only spaces.
            AnimatedVisibility(visible = placa.isNotBlank()) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = GeoDesignSystem.Spacing.medio)
                ) {
                    VistaPreviaPlaca(placa)
                }
            }
        }
        Column {
            EtiquetaGrupo("Marca")
            // A chip is highlighted when its text equals marca, so a marca value that is not in
            // the list highlights no chip.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico)) {
                items(marcasVehiculo) { marcaItem ->
                    ChipSeleccionable(marcaItem, marcaItem == marca) { onMarca(marcaItem) }
                }
            }
            // This composable does not clear marcaOtra when another brand is chosen and the field
            // hides.
            AnimatedVisibility(visible = marca == "Otra") {
                Column {
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                    CampoRegistro("¿Cuál marca?", marcaOtra, onMarcaOtra, "Escribe la marca", KeyboardType.Text, habilitado = habilitado)
                }
            }
        }
        // With weights 1.4 and 1, the line field gets about 58% of the row width and the year
        // selector about 42%.
        Row(
            horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
            verticalAlignment = Alignment.Top
        ) {
            CampoRegistro(
                etiqueta = "Línea",
                valor = linea,
                onValueChange = onLinea,
                textoPlaceholder = "Spark GT",
                tipoTeclado = KeyboardType.Text,
                modifier = Modifier.weight(1.4f),
                habilitado = habilitado
            )
            SelectorAnio(anio, anios, onAnio, habilitado, Modifier.weight(1f))
        }
        Column {
            EtiquetaGrupo("Color del vehículo")
            // chunked(5) splits the colours into rows, so 12 colours would give rows of 5, 5 and
            // 2.
            coloresVehiculo.chunked(5).forEach { fila ->
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = GeoDesignSystem.Spacing.medio)
                ) {
                    // A colour counts as selected when its nombre equals the color string.
                    fila.forEach { opcion ->
                        SelectorColorVehiculo(
                            opcion, color == opcion.nombre, Modifier.weight(1f)
                        ) { onColor(opcion.nombre) }
                    }
                    // Fill the last row so every colour keeps the same width
                    repeat(5 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
