package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.data.ContadorDiario
import com.example.geodriver.ui.theme.GeoDesignSystem

// Identity card with the driver's account details.
@Composable
private fun TarjetaIdentidad(
    iniciales: String,
    nombre: String,
    telefono: String,
    placa: String,
    colorVehiculo: String
) {
    Column {
        TituloSeccion("Mi cuenta")

        // Shadow comes before clip and uses clip = false so it draws outside the rounded bounds;
        // the later clip then keeps the background, the header gradient and the border inside the
        // panel shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 10.dp, shape = GeoDesignSystem.Shapes.panel, clip = false)
                .clip(GeoDesignSystem.Shapes.panel)
                .background(color = GeoDesignSystem.Colors.superficieTarjeta)
                .border(
                    width = GeoDesignSystem.Size.bordeFino,
                    color = GeoDesignSystem.Colors.bordeDivisor,
                    shape = GeoDesignSystem.Shapes.panel
                )
        ) {
            // The header tint fades from primario at 10% alpha to transparent, top to bottom.
            // Padding comes after background, so the gradient also fills the padded area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                GeoDesignSystem.Colors.primario.copy(alpha = 0.10f),
                                Color.Transparent
                            )
                        )
                    )
                    .padding(GeoDesignSystem.Spacing.estandar),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarConSello(iniciales = iniciales)

                Spacer(Modifier.width(GeoDesignSystem.Spacing.estandar))

                // Weight 1f gives this column only the width left after the avatar and spacer, so
                // long names are cut to one line instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // ifEmpty only catches a zero-length name; a name made only of spaces is shown
                    // as is.
                    Text(
                        text = nombre.ifEmpty { "Conductor" },
                        maxLines = 1,
                        style = GeoDesignSystem.Typography.tituloDestacado
                    )
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                    SelloVerificado()
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = GeoDesignSystem.Colors.placa
                        )
                        Spacer(Modifier.width(GeoDesignSystem.Spacing.extraChico))
                        Text(
                            text = "4.9",
                            color = GeoDesignSystem.Colors.textoPrincipal,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                        Text(
                            "·  ${ContadorDiario.serviciosTomados} carreras hoy",
                            maxLines = 1,
                            style = GeoDesignSystem.Typography.etiqueta
                        )
                    }
                }
            }

            // There is no top padding because the divider sits directly under the padded header.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = GeoDesignSystem.Spacing.estandar,
                        end = GeoDesignSystem.Spacing.estandar,
                        bottom = GeoDesignSystem.Spacing.estandar
                    )
            ) {
                Divisor()
                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty plate shows a dash so the plate badge never renders empty.
                    PlacaTaxi(placa.ifEmpty { "—" })
                    Spacer(Modifier.width(GeoDesignSystem.Spacing.estandar))
                    Column(modifier = Modifier.weight(1f)) {
                        EtiquetaCampo("Color del vehículo")
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = colorVehiculo.ifEmpty { "No registrado" },
                            maxLines = 1,
                            style = GeoDesignSystem.Typography.subtitulo
                        )
                    }
                }

                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
                Divisor()
                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

                // Top alignment keeps both cells level at the top if one value wraps; equal
                // weights split the width evenly after the spacer.
                Row(verticalAlignment = Alignment.Top) {
                    // An empty phone number shows "No registrado", the same fallback as the
                    // vehicle color.
                    DatoCompacto(
                        Icons.Default.Phone, "Teléfono",
                        telefono.ifEmpty { "No registrado" },
                        Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
                    DatoCompacto(
                        Icons.Default.LocationOn, "Ciudad", "Armenia, Quindío",
                        Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
