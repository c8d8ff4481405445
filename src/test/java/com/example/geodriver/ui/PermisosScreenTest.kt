/*
 * Robolectric tests of the permissions screen. It counts four grants (location, battery
 * optimisation, overlay and notifications) and shows a counter such as "0 de 4". It calls its
 * continue callback once all four are granted. The first test clicks each "Activar" in row order
 * and checks, on the test activity's shadow, which request or settings intent it produced. It then
 * grants everything through shadows and cycles the lifecycle so the screen rereads. The second
 * test starts with only notifications granted.
 */
package com.example.geodriver.ui

import android.Manifest
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Permissions: the four states, what each "Activar" asks for, and moving on once all four are granted. */
@RunWith(RobolectricTestRunner::class)
class PermisosScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun pideCadaPermisoYSigueConLosCuatro() {
        // Set by the screen's continue callback; it stays false until all four grants are seen.
        var siguio = false
        // The screen receives a MainActivity that Robolectric builds but never starts, while
        // requests and intents are read from compose.activity's shadow.
        compose.setContent { PermisosScreen(Robolectric.buildActivity(MainActivity::class.java).get()) { siguio = true } }
        compose.onNodeWithText("0 de 4").assertExists()
        val actividad = shadowOf(compose.activity)

        // Order of the rows: location, battery, overlay, notifications.
        compose.onAllNodesWithText("Activar")[0].performClick()
        // Location asks for fine and coarse together in one request.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            actividad.lastRequestedPermission.requestedPermissions)
        compose.onAllNodesWithText("Activar")[1].performScrollTo().performClick()
        // nextStartedActivity removes the intent it returns, so each check sees only the intent
        // started by the click just before it.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, actividad.nextStartedActivity.action)
        compose.onAllNodesWithText("Activar")[2].performScrollTo().performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, actividad.nextStartedActivity.action)
        compose.onAllNodesWithText("Activar")[3].performScrollTo().performClick()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), actividad.lastRequestedPermission.requestedPermissions)
        // Clicking only asks; no grant happens, so the callback has not run.
        assertFalse(siguio)

        // Granted in the system settings; the screen rereads them when it resumes.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(compose.activity.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(compose.activity.packageName, true)
        // Going down to STARTED and back to RESUMED produces a fresh resume, which makes the
        // screen read the grants again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()

        compose.onNodeWithText("4 de 4").assertExists()
        // The callback fires on its own once the count reaches four, without any further click.
        assertTrue(siguio)
    }

    @Test fun sinUbicacionLaSalidaAvisaQueNoMideDistancias() {
        // The grant happens before setContent so the first read already counts it, giving "1 de
        // 4".
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent { PermisosScreen(Robolectric.buildActivity(MainActivity::class.java).get()) { } }
        compose.onNodeWithText("1 de 4").assertExists()
        // Without location, the way onward warns that distances will not be measured.
        compose.onNodeWithText("Entrar igual, sin medir distancias").assertExists()
    }
}
