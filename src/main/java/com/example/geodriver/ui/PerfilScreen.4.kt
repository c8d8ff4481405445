package com.example.geodriver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.example.geodriver.api.TokenManager

// ── Bloque de ajustes ────────────────────────────────────────────────────────

@Composable
private fun BloqueAjustes(navController: NavController) {
    val context = LocalContext.current
    // The role is read once and kept by remember, so a role change while this block is shown only
    // takes effect after it leaves and re-enters composition.
    val esDueno = remember { TokenManager.esSuperAdmin(context) }

    Column(Modifier, Arrangement.Top, Alignment.Start) {
        TituloSeccion("Ajustes")
        Grupo {
            // Las tarifas solo las ve el dueño.
            if (esDueno) {
                FilaAjuste(
                    titulo = "Tarifas del taxímetro",
                    subtitulo = "Banderazo, km y recargos",
                    icono = Icons.Default.Speed,
                    onClick = { navController.navigate("ajustes_taximetro") }
                )
                // The divider sits inside the condition so users who are not the owner see no
                // stray separator above the radar row.
                Divisor(true)
            }
            // Route strings must match destinations registered in the NavHost, or navigate throws
            // at runtime.
            FilaAjuste(
                titulo = "Ajustes del radar",
                subtitulo = "Radio y filtro de servicios",
                icono = Icons.Default.TrackChanges,
                onClick = { navController.navigate("ajustes_radar") }
            )
        }
    }
}

// ── Bloque de administración ──────────────────────────────────────────────────

@Composable
private fun BloqueAdministracion(navController: NavController, onExportar: () -> Unit) {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        TituloSeccion("Administración", true)
        Grupo {
            FilaAjuste(
                titulo = "Ver barrios nuevos",
                subtitulo = "Mensajes no reconocidos",
                icono = Icons.Default.List,
                onClick = { navController.navigate("barrios_nuevos") }
            )
            Divisor(true)
            // Export runs in the caller's onExportar callback, not through a navigation route.
            FilaAjuste(
                titulo = "Exportar barrios nuevos",
                subtitulo = "Descargar no reconocidos",
                icono = Icons.Default.Download,
                onClick = onExportar
            )
        }
    }
}
