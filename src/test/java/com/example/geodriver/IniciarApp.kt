package com.example.geodriver

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.example.geodriver.stubs.StandIns
import com.example.geodriver.ui.MainActivity
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The app's start, as a device runs it, with Robolectric as its host (README: "Start the app"). Not part of the test
 * suite (its name has no Test). The stand-ins in stubs/ run on this machine and the app is pointed at them;
 * MainActivity is launched and left to settle, then the texts of the screen it shows are printed and the screen is
 * written to target/screen.png. -Dpermisos=false starts without the permissions granted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class IniciarApp {
    init {
        StandIns.iniciar()
        if (System.getProperty("permisos") != "false") {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS)
            ShadowSettings.setCanDrawOverlays(true)
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @org.junit.Test fun iniciar() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.waitForIdle() }
        fun textos(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { textos(it) }
        println("== Pantalla: " + com.example.geodriver.ui.PantallaActual.ruta.value)
        textos(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val raiz = compose.activity.window.decorView.rootView
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/screen.png ${bmp.width}x${bmp.height}")
    }
}
