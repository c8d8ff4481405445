package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.TarifaArmenia
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

// Block of surcharge chips (end of period, delivery and night) with a hint line below them.
// Tapping a chip adds its surcharge, a long press removes it.
@Composable
private fun BloqueRecargos(carrera: EstadoCarrera) {
    Column {
        TituloSeccionTaxi("Recargos")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.tarjeta)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.tarjeta)
                .padding(GeoDesignSystem.Spacing.medio),
            verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each chip takes `weight(1f)`, so the three share the row width in equal thirds.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
                verticalAlignment = Alignment.Top,
            ) {
                // Guards on the chip's current flag make a repeated tap a no-op, so the surcharge
                // is never requested twice, and a long press on an unselected chip sends nothing.
                // The key passed to the engine and the flag read for `selected` must name the same
                // surcharge.
                ChipRecargo(
                    vector = Icons.Default.LocalGasStation,
                    label = "Fin período",
                    amount = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_FP_COP)}",
                    selected = carrera.recargoFP,
                    modifier = Modifier.weight(1f),
                    onAgregar = { if (!carrera.recargoFP) TaximetroEngine.agregarRecargo("FP") },
                    onQuitar = { if (carrera.recargoFP) TaximetroEngine.quitarRecargo("FP") },
                )
                // Same guard pattern as the chip above, paired with the "DOMICILIO" key and the
                // `recargoDomicilio` flag.
                ChipRecargo(
                    vector = Icons.Default.DeliveryDining,
                    label = "Domicilio",
                    amount = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_DOMICILIO)}",
                    selected = carrera.recargoDomicilio,
                    modifier = Modifier.weight(1f),
                    onAgregar = { if (!carrera.recargoDomicilio) TaximetroEngine.agregarRecargo("DOMICILIO") },
                    onQuitar = { if (carrera.recargoDomicilio) TaximetroEngine.quitarRecargo("DOMICILIO") },
                )
                // Same guard pattern, paired with the "NOCTURNO" key and the `recargoNocturno`
                // flag.
                ChipRecargo(
                    vector = Icons.Default.Bedtime,
                    label = "Nocturno",
                    amount = "+${TaximetroEngine.formatearValor(TarifaArmenia.RECARGO_NOCTURNO)}",
                    selected = carrera.recargoNocturno,
                    modifier = Modifier.weight(1f),
                    onAgregar = { if (!carrera.recargoNocturno) TaximetroEngine.agregarRecargo("NOCTURNO") },
                    onQuitar = { if (carrera.recargoNocturno) TaximetroEngine.quitarRecargo("NOCTURNO") },
                )
            }

            // This hint describes the chips' tap and long-press gestures, so it has to change
            // whenever they do.
            Text(
                text = "Toca para agregar · Mantén presionado para quitar",
                color = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
