/*
 * Seeds one unknown destination by passing a message with made-up words to
 * BarrioMatcher.detectBarrio, then opens the barrios_nuevos route. The test checks three things:
 * the listing, the text export and the clearing. Export writes a geodriver_barrios_ file into the
 * public Downloads folder and starts a chooser that wraps a text/plain intent. Clearing asks for
 * confirmation and leaves barrioDesconocidoDao empty.
 */
package com.example.geodriver.ui

import android.content.Intent
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.example.geodriver.core.BarrioMatcher
import com.example.geodriver.core.MessageProcessor
import com.example.geodriver.data.BarriosNuevos
import com.example.geodriver.data.GeoDriverDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.nio.file.Files

/** New barrios: the unknown destinations are listed, exported to a shared text file, and cleared. */
@RunWith(RobolectricTestRunner::class)
class BarriosNuevosScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun listaExportaYLimpia() {
        // One shared storage, as on a phone (Robolectric keeps the public folders apart from the storage root).
        val almacen = Files.createTempDirectory("almacen")
        ShadowEnvironment.setExternalStorageDirectory(almacen)
        ShadowEnvironment.setExternalStoragePublicDirectory(almacen)
        // MessageProcessor.appContext is assigned before BarriosNuevos and BarrioMatcher are
        // called.
        MessageProcessor.appContext = compose.activity.application
        BarriosNuevos.limpiarSesion()
        // The words after "para" are what later appears as the destination, both on screen and in
        // the file.
        BarrioMatcher.detectBarrio("servicio para zzyxqw plmk")
        compose.setContent { PantallasPerfil(rememberNavController(), "barrios_nuevos") }
        compose.esperar { compose.onAllNodesWithText("zzyxqw plmk").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Exportar a txt").performClick()
        var elegir: Intent? = null
        // nextStartedActivity returns null until an activity start is recorded, and it consumes
        // what it returns, so the test polls it until it gets one.
        compose.esperar { elegir = shadowOf(compose.activity).nextStartedActivity; elegir != null }
        assertEquals(Intent.ACTION_CHOOSER, elegir!!.action)
        // The chooser carries the share intent in EXTRA_INTENT, read here with the typed overload.
        assertEquals("text/plain", elegir!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val archivo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles()!!.single { it.name.startsWith("geodriver_barrios_") }
        assertTrue(archivo.readText().contains("DESTINO EXTRAÍDO: zzyxqw plmk"))

        // The trash button opens a confirmation, and its Limpiar button does the deleting.
        compose.onNodeWithText("🗑 Limpiar").performClick()
        compose.onNodeWithText("Limpiar").performClick()
        // The confirmation text appears first, and only then is the DAO read to check that it is
        // empty.
        compose.esperar { compose.onAllNodesWithText("Borrado de rutas").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { GeoDriverDatabase.getInstance(compose.activity).barrioDesconocidoDao().obtenerTodos().first() }.isEmpty())
    }
}
