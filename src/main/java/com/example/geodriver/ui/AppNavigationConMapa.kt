/*
 * Picks the first screen from sign-in state, location and overlay permissions and an intent flag,
 * then hosts every app route in one NavHost. Shared singletons drive navigation after launch: an
 * active service opens the map, a bubble tap or a very close service asks for it, and a client
 * cancellation shows a dialog on any screen. Each destination writes its route into
 * PantallaActual.ruta while composing, and the effects above the NavHost read that value to decide
 * when to return home or hide the floating overlay.
 */
package com.example.geodriver.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun AppNavigationConMapa(onStartServices: () -> Unit) {
    // The controller is remembered, so the same back stack survives recompositions and is shared
    // by every effect and route below.
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = viewModel()
    // Requires this composable to be hosted by MainActivity; the cast fails with any other
    // context.
    val activity = LocalContext.current as MainActivity
    // Starts as null, meaning the session is still unknown, so nothing is drawn until the view
    // model emits true or false.
    val estaAutenticado by authViewModel.estaAutenticado.collectAsState(null)

    // Evitar renderizar antes de saber el estado de sesión
    if (estaAutenticado == null) return

    // 🔐 Verificar permisos ANTES del primer render
    val context = LocalContext.current
    // Computed once with no keys, so granting a permission later does not change it; the permisos
    // route's callback handles moving on. Example: location granted but overlay denied gives
    // false, which leads to "permisos".
    val permisosOk = remember {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                Settings.canDrawOverlays(context)
    }

    // 🔍 Si el intent pide abrir permisos, abrimos Permisos directo
    val abrirPermisosDirecto = activity.intent?.getBooleanExtra("abrir_permisos", false) == true

    // ✅ Pantalla inicial (correcta en el primer frame)
    val pantallaInicial = when {
        // Permissions are checked before sign-in, so a signed-in driver missing either permission
        // still starts on "permisos".
        abrirPermisosDirecto || !permisosOk -> "permisos"
        estaAutenticado == true -> "home"
        else -> "welcome"
    }

    // 🎯 Iniciar servicios si arrancamos en home
    LaunchedEffect(pantallaInicial) {
        // Services start here only when home is the first screen; the permisos, login and registro
        // paths start them in their own callbacks.
        if (pantallaInicial == "home") {
            onStartServices()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Abrir mapa automáticamente cuando hay un servicio activo.
    // ─────────────────────────────────────────────────────────────────────────
    val servicioEnCurso by MapaGlobalState.servicioActivo.collectAsState()
    // Runs again each time the active service changes. Popping up to home, not inclusive, keeps
    // home under the map so Back returns there.
    LaunchedEffect(servicioEnCurso) {
        val s = servicioEnCurso
        if (s != null && estaAutenticado == true) {
            Log.d("NAV_MAPA", "🗺️ Navegando al mapa: ${s.barrio}")
            navController.navigate("mapa") {
                popUpTo("home") { inclusive = false }
            }
            // Ocultar el overlay mientras estamos en el mapa
            com.example.geodriver.core.FloatingServiceQueue.ocultarOverlaySiCorresponde(context)
        } else if (s == null && estaAutenticado == true && PantallaActual.ruta.value == "mapa") {
            // Servicio cerrado mientras estamos en el mapa → volver a home
            Log.d("NAV_MAPA", "↩️ Servicio cerrado — volviendo a HOME")
            // Refrescar el overlay si hay pendientes
            com.example.geodriver.core.FloatingServiceQueue.refrescarOverlaySiHayPendientes(context)
            // Removing mapa inclusively means Back from home cannot reopen the closed service's
            // map. This branch runs only when the last recorded route was mapa.
            navController.navigate("home") {
                popUpTo("mapa") { inclusive = true }
            }
        }
    }

    // Cuando entramos al mapa o a home, ocultar overlay
    val destinoActual by PantallaActual.ruta
    // Keyed on the route recorded by each destination, so the overlay is hidden each time mapa or
    // home becomes the recorded route.
    LaunchedEffect(destinoActual) {
        if (destinoActual == "mapa" || destinoActual == "home") {
            com.example.geodriver.core.FloatingServiceQueue.ocultarOverlaySiCorresponde(context)
        }
    }

    // Burbuja: navegar al mapa si el conductor toca el overlay
    val pedidoAbrir by com.example.geodriver.core.ServicioEnCursoManager.pedidoAbrirServicio
    // Consumes the request before navigating. Without launchSingleTop, navigate pushes a new mapa
    // entry even when mapa is already showing.
    LaunchedEffect(pedidoAbrir) {
        android.util.Log.d("NAV_MAPA", "🔵 LaunchedEffect(pedidoAbrir) evaluado: pedidoAbrir=$pedidoAbrir autenticado=$estaAutenticado")
        if (pedidoAbrir && estaAutenticado == true) {
            com.example.geodriver.core.ServicioEnCursoManager.consumirPedidoAbrir()
            android.util.Log.d("NAV_MAPA", "🟢 Navegando a mapa por pedido de burbuja")
            navController.navigate("mapa")
        }
    }

    // Servicios muy cercanos: abrir mapa proactivamente sin esperar a tocar
    val solicitudMapa by MapaGlobalState.solicitudAbrirMapa.collectAsState()
    // A null request ends the effect at once. A request that arrives while signed out is left
    // unconsumed.
    LaunchedEffect(solicitudMapa) {
        val srv = solicitudMapa ?: return@LaunchedEffect
        if (estaAutenticado == true) {
            // Navigation does not happen here. The service is passed to
            // MapaGlobalState.setServicio, and this composable navigates to mapa only when
            // servicioActivo later holds a service.
            MapaGlobalState.consumirSolicitudAbrirMapa()
            android.util.Log.d("NAV_MAPA", "🗺️ Servicio muy cercano (${srv.distancia} km) — abriendo mapa automático")
            MapaGlobalState.setServicio(srv)
        }
    }

    // Cliente canceló — diálogo con aviso en CUALQUIER pantalla
    val clienteCancel by com.example.geodriver.core.ServicioEnCursoManager.cancelacionPendiente
    // Drawn outside the NavHost, so the dialog appears over whichever route is showing until
    // onCerrar consumes the cancellation.
    if (clienteCancel != null && estaAutenticado == true) {
        DialogoCancelacionCliente(
            clienteId = clienteCancel!!,
            onCerrar  = { com.example.geodriver.core.ServicioEnCursoManager.consumirCancelacion() }
        )
    }

    // All four transitions use tween(0), so screens switch with no visible fade.
    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = pantallaInicial,
            enterTransition    = { fadeIn(animationSpec = tween(0)) },
            exitTransition     = { fadeOut(animationSpec = tween(0)) },
            popEnterTransition = { fadeIn(animationSpec = tween(0)) },
            popExitTransition  = { fadeOut(animationSpec = tween(0)) }
        ) {
            composable("permisos") {
                // Written during composition, so the effects above see the new route as soon as
                // this destination is drawn.
                PantallaActual.ruta.value = "permisos"
                PermisosScreen(activity) {
                    onStartServices()
                    // Uses the sign-in state captured in this composition to decide between home
                    // and welcome, and pops permisos so Back cannot return to it.
                    if (estaAutenticado == true) {
                        navController.navigate("home") { popUpTo("permisos") { inclusive = true } }
                    } else {
                        navController.navigate("welcome") { popUpTo("permisos") { inclusive = true } }
                    }
                }
            }
            composable("welcome") {
                PantallaActual.ruta.value = "welcome"
                WelcomeScreen(
                    onNavigateToLogin = { navController.navigate("login") },
                    onNavigateToRegistro = { navController.navigate("registro") }
                )
            }
            composable("login") {
                PantallaActual.ruta.value = "login"
                LoginScreen(
                    authViewModel = authViewModel,
                    onLoginSuccess = {
                        onStartServices()
                        navController.navigate("home") {
                            // Popping up to welcome inclusively also removes login, so Back from
                            // home does not return to the sign-in screens.
                            popUpTo("welcome") { inclusive = true }
                        }
                    },
                    onNavigateToRegistro = { navController.navigate("registro") }
                )
            }
            composable("registro") {
                PantallaActual.ruta.value = "registro"
                RegistroConductorScreen(
                    authViewModel = authViewModel,
                    onLoginSuccess = {
                        onStartServices()
                        // Navegar directo a "home" sin volver a WelcomeScreen.
                        navController.navigate("home") {
                            // Same rule as login: welcome and registro are both dropped, so Back
                            // from home does not go back to sign-up.
                            popUpTo("welcome") { inclusive = true }
                        }
                    },
                    onNavigateBack = { navController.popBackStack() }
                )
            }
            // Home, historial and perfil all get the same authViewModel instance created above, so
            // they share one session state.
            composable("home") {
                PantallaActual.ruta.value = "home"
                HomeScreen(authViewModel = authViewModel, navController = navController)
            }
            composable("mapa") {
                PantallaActual.ruta.value = "mapa"
                MapaScreen(navController = navController)
            }
            composable("historial") {
                PantallaActual.ruta.value = "historial"
                HistorialScreen(viewModel = authViewModel, navController = navController)
            }
            composable("perfil") {
                PantallaActual.ruta.value = "perfil"
                PerfilScreen(authViewModel = authViewModel, navController = navController)
            }
            composable("taximetro") {
                PantallaActual.ruta.value = "taximetro"
                TaximetroScreen(navController = navController)
            }
            // Both settings routes receive the shared authViewModel and the controller, so they
            // can go back with the same back stack.
            composable("ajustes_taximetro") {
                AjustesTaximetroScreen(authViewModel = authViewModel, navController = navController)
            }
            composable("ajustes_radar") {
                AjustesRadarScreen(authViewModel = authViewModel, navController = navController)
            }
            // Like the other routes, this one records itself so the map and overlay effects know
            // the current screen.
            composable("barrios_nuevos") {
                PantallaActual.ruta.value = "barrios_nuevos"
                BarriosNuevosScreen(navController = navController)
            }
        }

    }
}
