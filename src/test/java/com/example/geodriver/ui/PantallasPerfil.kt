package com.example.geodriver.ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.TokenManager
import com.example.geodriver.stubs.StandIns
import kotlinx.coroutines.runBlocking

/** The destinations AppNavigationConMapa gives these screens, on the same routes. */
@Composable
internal fun PantallasPerfil(nav: NavHostController, inicio: String) {
    // Built with this test's Application: the default factory is a process-wide singleton that keeps the first
    // test's Application, which only a test run (several Applications in one JVM) ever sees.
    val app = LocalContext.current.applicationContext as Application
    val authViewModel: AuthViewModel = viewModel { AuthViewModel(app) }
    NavHost(navController = nav, startDestination = inicio) {
        composable("perfil") { PerfilScreen(authViewModel = authViewModel, navController = nav) }
        composable("ajustes_taximetro") { AjustesTaximetroScreen(authViewModel = authViewModel, navController = nav) }
        composable("ajustes_radar") { AjustesRadarScreen(authViewModel = authViewModel, navController = nav) }
        composable("barrios_nuevos") { BarriosNuevosScreen(navController = nav) }
        composable("welcome") { }
    }
}

/** Registers a driver with this role on the backend stand-in and logs in as it. */
internal fun entrarComo(rol: String, telefono: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    StandIns.iniciar().backend.registrarConductor("Ana Ruiz", telefono, "clave", rol)
    TokenManager.guardarSesion(app, runBlocking { ApiClient.conductores.login(LoginRequest(telefono, "clave")) })
}

/** Waits in real time, since Room, DataStore and the stand-ins answer on their own threads. */
internal fun AndroidComposeTestRule<*, *>.esperar(condicion: () -> Boolean) {
    repeat(150) { if (condicion()) return; waitForIdle(); Thread.sleep(100) }
    throw AssertionError("La condición no se cumplió en 15 s")
}
