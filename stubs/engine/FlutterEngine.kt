// Stand-in for the Flutter engine, a host this machine lacks: it only keeps what the plugin hands it.
package engine

class FlutterEngine {
    val displayMetricsUpdater = DisplayMetricsUpdater()

    /** The plugins that the app's registrant adds. */
    val plugins = mutableListOf<Any>()

    /** The renderer's side: keeps the last metrics it was given so that a run can read them back. */
    class DisplayMetricsUpdater {
        var last: DisplayMetrics? = null
            private set

        fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
            last = DisplayMetrics(displayId, width, height, density)
        }
    }

    data class DisplayMetrics(val displayId: Int, val width: Float, val height: Float, val density: Float)
}
