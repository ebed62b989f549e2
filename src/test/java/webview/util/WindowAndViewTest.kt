/*
 * Covers Android-facing helpers running on Robolectric: pushing display metrics into a
 * FlutterEngine, finding an Activity behind wrapped contexts, building reflection proxies,
 * registering generated plugins, searching view trees and converting values to JSON. The engine
 * and the plugin registrant only record what they receive, so each test reads its results back
 * from them.
 */
package webview.util

import android.app.Activity
import android.content.ContextWrapper
import android.widget.FrameLayout
import android.widget.TextView
import engine.FlutterEngine
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class WindowAndViewTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun displayMetricsReachTheEngineOnlyFromAnActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = FlutterEngine()
        runPerceptronInitialization(activity, engine)
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        val density = activity.resources.displayMetrics.density
        // Metrics go out for display 0, with the window's maximum bounds converted to floats and
        // the resource density.
        assertEquals(
            FlutterEngine.DisplayMetrics(0, bounds.width().toFloat(), bounds.height().toFloat(), density),
            engine.displayMetricsUpdater.last
        )

        val untouched = FlutterEngine()
        runPerceptronInitialization(application, untouched)
        // A context that is not an Activity pushes nothing, so the last metrics stay null.
        assertNull(untouched.displayMetricsUpdater.last)
    }

    @Test
    fun findActivityWalksWrappers() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertSame(activity, findActivity(ContextWrapper(activity)))
        // Application is itself a ContextWrapper but not an Activity, and the search returns null
        // for it.
        assertNull(findActivity(application))
    }

    @Test
    fun dataDirPathIsTheContextsDataDir() {
        assertEquals(application.dataDir.path, getDataDirPath(application))
    }

    @Test
    fun createProxyReachesTheHandler() {
        assertNull(createProxy(Runnable::class.java, null))
        var called: String? = null
        // A null return suits run, which returns nothing, and the handler records which method
        // reached it.
        val proxy = createProxy(Runnable::class.java) { _, method, _ -> null.also { called = method.name } } as Runnable
        proxy.run()
        assertEquals("run", called)
    }

    @Test
    fun registerGeneratedPluginsAddsToTheEngineAndLogsWithoutOne() {
        val engine = FlutterEngine()
        registerGeneratedPlugins(engine)
        assertEquals(1, engine.plugins.size)

        registerGeneratedPlugins(null)
        // ShadowLog keeps entries for the whole test, so this count covers both calls together.
        assertEquals(2, ShadowLog.getLogsForTag("GeneratedPluginsRegister").size)
    }

    @Test
    fun containsMatchingViewFindsAGrandchild() {
        val grandchild = TextView(application)
        val root = FrameLayout(application).apply { addView(FrameLayout(application).apply { addView(grandchild) }) }
        assertTrue(containsMatchingView(root) { it === grandchild })
        // A null root holds no views, so even an always-true predicate gives false.
        assertFalse(containsMatchingView(null) { true })
    }

    @Test
    fun toJsonValueConvertsNestedValues() {
        val json = mapOf("list" to listOf(1, "a"), "ints" to intArrayOf(2, 3), "none" to null, "number" to 4.5).toJsonValue()
        // The string comparison relies on keys keeping the map's insertion order, and the int
        // array becomes a JSON array.
        assertEquals("""{"list":[1,"a"],"ints":[2,3],"none":null,"number":4.5}""", (json as JSONObject).toString())
        // A map with a non-string key converts to null rather than to a JSON object.
        assertNull(mapOf(1 to "a").toJsonValue())
        assertEquals("en_US", Locale.US.toJsonValue())
    }
}
