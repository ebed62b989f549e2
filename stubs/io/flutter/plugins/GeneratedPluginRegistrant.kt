// Stand-in for the registrant that a Flutter app's build generates; it registers the one plugin.
package io.flutter.plugins

import engine.FlutterEngine

object GeneratedPluginRegistrant {
    /** Static, because registerGeneratedPlugins finds it by reflection and invokes it on null. */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Adds a name string; the generated registrant adds plugin instances.
        flutterEngine.plugins.add("webview_flutter_android")
    }
}
