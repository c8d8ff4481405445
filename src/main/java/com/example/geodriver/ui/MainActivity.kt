/*
 * Hosts the app's single Compose tree. onCreate prepares shared singletons and the map library,
 * then sets the themed navigation content. That content gets a callback that starts background
 * work at most once per activity instance. onStart and onStop tell AppStateManager and the bubble
 * service whether the app is visible, using broadcasts limited to this package.
 */
package com.example.geodriver.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.geodriver.api.ApiClient
import com.example.geodriver.api.TokenManager
import com.example.geodriver.core.AppStateManager
import com.example.geodriver.core.ConexionManager
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.core.NotificationHelper
import com.example.geodriver.services.BurbujaService
import com.example.geodriver.ui.theme.GeoDriverTheme
import org.maplibre.android.MapLibre

class MainActivity : ComponentActivity() {

    // The same instance that viewModel() gives AppNavigationConMapa inside this activity.
    private val authViewModel: AuthViewModel by viewModels()
    /**
     * This flag lives in the activity instance, so a recreated activity starts with it false
     * again.
     */
    private var serviciosIniciados = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MessageProcessor.appContext = applicationContext
        ApiClient.inicializar(this)
        TokenManager.cargarSesion(this)
        NotificationHelper.createChannel(this)
        // MapLibre must be initialised before any MapView is built, and the content set below
        // builds one on the map screen.
        MapLibre.getInstance(this)
        setContent {
            GeoDriverTheme {
                AppNavigationConMapa(onStartServices = ::onStartServices)
            }
        }
    }

    /** Runs from several places (start at home, permissions, login, registration): only the first call starts. */
    private fun onStartServices() {
        if (serviciosIniciados) return
        serviciosIniciados = true
        ConexionManager.restaurar(applicationContext)
        authViewModel.cargarTarifasGuardadas()
    }

    override fun onStart() {
        super.onStart()
        AppStateManager.appEnForeground()
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(BurbujaService.ACTION_APP_FOREGROUND).setPackage(packageName))
    }

    override fun onStop() {
        AppStateManager.appEnBackground()
        sendBroadcast(Intent(BurbujaService.ACTION_APP_BACKGROUND).setPackage(packageName))
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent, so later getIntent calls return it rather than the one the
        // activity was launched with.
        setIntent(intent)
    }
}
