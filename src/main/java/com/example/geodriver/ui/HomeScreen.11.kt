package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlinx.coroutines.launch

// Tarjeta del servicio apartado, con los botones para soltarlo o iniciarlo.
@Composable
fun TarjetaApartado(controller: NavController) {
    // When no service is reserved, the card returns here and draws nothing. Clearing
    // servicioEnEspera is therefore what removes the card.
    val apartado      = ServicioEnCursoManager.servicioEnEspera.value ?: return
    val enCurso       = ServicioEnCursoManager.servicioEnCurso.value
    val context       = LocalContext.current
    // This scope belongs to this composition. Work launched from it is cancelled if the card
    // leaves composition before the work finishes.
    val scope         = rememberCoroutineScope()
    // Guarda si ya se tocó el botón para deshabilitarlo de inmediato.
    val soltandoState = remember { mutableStateOf(false) }
    var soltando      by soltandoState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.medio)
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(1.5.dp, GeoDesignSystem.Colors.ambar.copy(alpha = 0.55f), GeoDesignSystem.Shapes.tarjeta)
            .padding(GeoDesignSystem.Spacing.chico)
    ) {

        // ── Título ────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector        = Icons.Default.Bookmark,
                contentDescription = null,
                modifier           = Modifier.size(14.dp),
                tint               = GeoDesignSystem.Colors.ambar
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text          = "SERVICIO APARTADO",
                color         = GeoDesignSystem.Colors.ambar,
                fontSize      = 9.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
            // The weighted spacer pushes the order number to the right end of the title row.
            Spacer(Modifier.weight(1f))
            // An empty order number hides the label instead of showing a lone "#".
            if (apartado.numeroOrden.isNotEmpty()) {
                Text(
                    text       = "#${apartado.numeroOrden}",
                    color      = GeoDesignSystem.Colors.info,
                    fontSize   = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(Modifier.height(3.dp))

        // ── Origen ────────────────────────────────────────────────
        Text(
            text     = apartado.barrio,
            color    = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 17.sp,
            fontWeight  = FontWeight.Bold,
            maxLines    = 1,
            overflow    = TextOverflow.Ellipsis
        )
        // An empty original message shows no second line, so the card stays one line shorter.
        if (apartado.mensajeOriginal.isNotEmpty()) {
            Text(
                text     = apartado.mensajeOriginal,
                color    = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))

        // While another service is in progress, neither button is offered. The reserved service
        // only waits, and this note takes their place.
        if (enCurso != null) {
            Text(
                text     = "Se inicia al terminar el servicio actual.",
                color    = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp
            )
        } else {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Soltar – deshabilitado mientras suelta
                Box(
                    modifier = Modifier
                        .height(42.dp)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .border(1.5.dp, GeoDesignSystem.Colors.alertaPeligro.copy(alpha = 0.5f), GeoDesignSystem.Shapes.boton)
                        .clickable(enabled = !soltando) {
                            // The flag is set before the coroutine starts, so a second tap is
                            // ignored while the removal runs. Nothing here sets it back to false;
                            // it resets only when the card leaves composition.
                            soltando = true
                            scope.launch {
                                // The stored copy is removed before the in-memory value is
                                // cleared. Once the value becomes null, the card returns at the
                                // top and disappears.
                                ConductorPreferences.eliminarServicioApartado(context)
                                ServicioEnCursoManager.servicioEnEspera.value = null
                            }
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label and the disabled state both read the same flag, so the text
                    // changes on the same tap that disables the button.
                    Text(if (soltando) "Soltando…" else "Soltar",
                        color      = GeoDesignSystem.Colors.alertaPeligro,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold)
                }
                // Iniciar – alta, ocupa el espacio restante
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(GeoDesignSystem.Colors.primario)
                        .clickable {
                            // The reserved service is promoted before navigating, so the state has
                            // changed by the time the "mapa" route opens.
                            ServicioEnCursoManager.promoverEnEspera()
                            controller.navigate("mapa")
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    Text(
                        text       = "Iniciar servicio",
                        color      = GeoDesignSystem.Colors.textoSobreColor,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
// ================= FIN BLOQUE TarjetaApartado =================
