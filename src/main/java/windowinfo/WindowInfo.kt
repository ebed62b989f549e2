/*
 * Gets the window service from a context and reads compat insets from an activity's current window
 * metrics, each through a stateless helper.
 */
package windowinfo

import android.app.Activity
import android.content.Context
import insets.WindowInsetsCompat

object WindowManagerHelper {
    /**
     * getSystemService returns an untyped object that may be null; callers cast it.
     */
    fun getWindowService(context: Context): Any? = context.getSystemService(Context.WINDOW_SERVICE)
}

class WindowInsetsHelper private constructor() {
    /** API 30 and up: the insets of the activity's current window metrics. */
    fun computeWindowInsets(activity: Activity): WindowInsetsCompat =
        WindowInsetsCompat(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        @JvmField
        val INSTANCE = WindowInsetsHelper()
    }
}
