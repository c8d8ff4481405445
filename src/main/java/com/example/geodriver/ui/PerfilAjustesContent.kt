package com.example.geodriver.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.example.geodriver.ui.theme.GeoDesignSystem

private class PerfilAjustesContent(
    private val navController: NavController,
    private val esSuperAdmin:  Boolean,
    private val context:       android.content.Context,
    private val authViewModel: AuthViewModel
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        BloqueAjustes(navController)
        // Only super admins see the admin block and its spacer.
        if (esSuperAdmin) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
            BloqueAdministracion(navController, onExportarLotes = { exportarBarriosDesconocidos(context) })
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        // Sign-out runs before navigating. popUpTo(0) with inclusive clears the whole back stack,
        // so Back cannot return here.
        BotonCerrarSesion(onClick = {
            authViewModel.cerrarSesion()
            navController.navigate("welcome") { popUpTo(0) { inclusive = true } }
        })
    }
}
