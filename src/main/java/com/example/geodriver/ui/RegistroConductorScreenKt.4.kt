package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem

// Circular color swatch with its name below; a check mark marks the selected one.
@Composable
private fun SelectorColorVehiculo(
    opcion: ColorVehiculoOpcion,
    seleccionado: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole column, name included, is the tap target.
    Column(
        modifier = modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping comes before background and border, so both stay inside the 46 dp circle.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(opcion.color)
                .border(
                    width = when {
                        // Selection wins over necesitaBorde: a selected swatch always gets the 3
                        // dp primary ring, an unselected one gets a 1 dp divider-colored ring only
                        // when necesitaBorde is set, and none otherwise.
                        seleccionado -> 3.dp
                        opcion.necesitaBorde -> 1.dp
                        else -> 0.dp
                    },
                    color = if (seleccionado) {
                        GeoDesignSystem.Colors.primario
                    } else {
                        GeoDesignSystem.Colors.bordeDivisor
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (seleccionado) {
                // The check's tint comes from checkOscuro, black when true and white otherwise,
                // not from the swatch color.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (opcion.checkOscuro) Color.Black else Color.White
                )
            }
        }

        Spacer(Modifier.height(5.dp))

        // Kept to one 10 sp line, so longer names are cut off.
        Text(
            text = opcion.nombre,
            color = if (seleccionado) {
                GeoDesignSystem.Colors.textoPrincipal
            } else {
                GeoDesignSystem.Colors.textoMuteado
            },
            fontSize = 10.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
