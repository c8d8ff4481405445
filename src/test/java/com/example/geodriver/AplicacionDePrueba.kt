package com.example.geodriver

import android.app.Application
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor

/**
 * The tests' application (robolectric.properties). Compose's AndroidUiDispatcher.Main lives once per JVM and applies
 * snapshot writes made outside a composition. When a background thread writes just as a test ends, the dispatcher's
 * callback is posted to the main looper, which Robolectric then empties; its "scheduled" flag stays set, nothing is
 * dispatched again and every later compose rule waits for idle in vain. Before each test the stranded callback is run.
 */
class AplicacionDePrueba : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {}
}
