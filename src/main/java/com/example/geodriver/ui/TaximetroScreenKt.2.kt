package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
private fun PestanaResumen(
    estado: EstadoCarrera,
    navController: NavController? = null
) {
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio)
    ) {
        // === Desglose del cobro (mientras la carrera no esté detenida) ===
        if (estado.estado != EstadoTaximetro.DETENIDO) {
            Column {
                TituloSeccionTaxi("Esta carrera")
                TarjetaResumen {
                    FilaResumen("Banderazo", TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP))
                    // Dividing by 60.0 turns seconds into minutes and keeps the fraction, so 90 s
                    // bills as 1.5 minutes times POR_MINUTO_COP.
                    FilaResumen(
                        "Tiempo · ${TaximetroEngine.formatearTiempo(estado.tiempoSegundos)}",
                        TaximetroEngine.formatearValor((estado.tiempoSegundos / 60.0) * TarifaArmenia.POR_MINUTO_COP)
                    )
                    FilaResumen(
                        "Distancia · ${String.format("%.2f", estado.distanciaKm)} km",
                        TaximetroEngine.formatearValor(estado.distanciaKm * TarifaArmenia.POR_KM_COP)
                    )
                    // The surcharge row and its divider appear only when surcharges are above
                    // zero.
                    if (estado.recargos > 0.0) {
                        DivisorResumen()
                        FilaResumen("Recargos", TaximetroEngine.formatearValor(estado.recargos), GeoDesignSystem.Colors.ambar)
                    }
                    DivisorResumen()
                    // The total comes from calcularCobroFinal rather than from adding up the rows
                    // above.
                    FilaTotal(TaximetroEngine.formatearValor(TaximetroEngine.calcularCobroFinal(estado)))
                }
            }
        }

        // Botón para regresar al inicio (Si ya terminó el viaje)
        if (estado.estado == EstadoTaximetro.FINALIZADO) {
            BtnLleno("IR A INICIO", GeoDesignSystem.Colors.primario, Icons.Default.Home) {
                // The engine is reset before leaving so the finished ride does not carry over into
                // the next one. With a null navController the button only resets.
                TaximetroEngine.resetear()
                navController?.navigate("home") {
                    // Popping "home" inclusively before navigating to it leaves a single home
                    // entry, so Back cannot return to the finished ride.
                    popUpTo("home") { inclusive = true }
                }
            }
        }

        // === Tarifa vigente (Armenia) ===
        Column {
            TituloSeccionTaxi("Tarifa base · Armenia")
            TarjetaResumen {
                FilaResumen(
                    "Banderazo",
                    TaximetroEngine.formatearValor(TarifaArmenia.BANDERAZO_COP)
                )
                FilaResumen(
                    "Valor por kilómetro",
                    TaximetroEngine.formatearValor(TarifaArmenia.POR_KM_COP)
                )
                FilaResumen(
                    "Valor por minuto",
                    TaximetroEngine.formatearValor(TarifaArmenia.POR_MINUTO_COP)
                )
                FilaResumen("Moneda", "COP (pesos)")
            }
        }

        Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
    }
}
