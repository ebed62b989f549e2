package insets

import android.view.WindowInsets

/** Wraps the platform insets; null where there are none. */
class WindowInsetsCompat(val insets: WindowInsets?)

/** Below API 29 there is no platform builder, so the insets have nothing set. */
open class WindowInsetsCompatBuilderApi {
    open fun build(): WindowInsetsCompat = WindowInsetsCompat(null)
}

open class WindowInsetsCompatBuilderApi29 : WindowInsetsCompatBuilderApi() {
    /**
     * An empty platform builder is used, so insets is never null from API 29 up.
     */
    override fun build(): WindowInsetsCompat = WindowInsetsCompat(WindowInsets.Builder().build())
}

/**
 * Inherits the API 29 build unchanged.
 */
class WindowInsetsCompatBuilderApi30 : WindowInsetsCompatBuilderApi29()
