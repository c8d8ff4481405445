package com.example.geodriver.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.example.geodriver.core.EstadoCarrera
import com.example.geodriver.core.EstadoTaximetro
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem

/**
 * Shows only the actions allowed in the current trip state, and each button calls TaximetroEngine
 * directly.
 */
@Composable
private fun ControlesCarrera(carrera: EstadoCarrera, context: Context, controller: NavController? = null) {
    when (carrera.estado) {
        EstadoTaximetro.EN_CARRERA -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.Top
            ) {
                BtnContorno("PAUSA", GeoDesignSystem.Colors.ambar, Icons.Default.Pause, Modifier.weight(1f)) { TaximetroEngine.pausar() }
                BtnLleno("FINALIZAR", GeoDesignSystem.Colors.primario, Icons.Default.Stop, Modifier.weight(1f)) { TaximetroEngine.finalizarYGuardar(context) }
            }
        }
        EstadoTaximetro.EN_PAUSA -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.Top
            ) {
                BtnLleno("CONTINUAR", GeoDesignSystem.Colors.primario, Icons.Default.PlayArrow, Modifier.weight(1f)) { TaximetroEngine.reanudar() }
                // Finishing from a pause saves through the same call as finishing during a trip.
                BtnContorno("FINALIZAR", GeoDesignSystem.Colors.textoSecundario, Icons.Default.Stop, Modifier.weight(1f)) { TaximetroEngine.finalizarYGuardar(context) }
            }
        }
        EstadoTaximetro.FINALIZADO -> {
            BtnLleno("IR A INICIO", GeoDesignSystem.Colors.primario, Icons.Default.Home) {
                // The reset runs before navigating, so it still happens when controller is null.
                TaximetroEngine.resetear()
                // popUpTo("home") with inclusive removes the existing home entry and everything
                // above it, so Back cannot return to the finished trip. With a null controller
                // nothing navigates.
                controller?.navigate("home") { popUpTo("home") { inclusive = true } }
            }
        }
        EstadoTaximetro.DETENIDO -> {
            BtnLleno("INICIAR CARRERA", GeoDesignSystem.Colors.primario, Icons.Default.PlayArrow) { TaximetroEngine.iniciarCarrera() }
        }
    }
}
