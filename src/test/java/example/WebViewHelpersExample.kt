/*
 * Runs the helpers end to end under Robolectric and prints what each produces instead of
 * asserting. It initializes an engine with a real activity and registers the plugins. It then sets
 * up the WebChromeClient channels on a DartMessenger, sends the constructor message as Dart would
 * and prints the decoded reply. Last, it prints a JSON conversion.
 */
package example

import android.app.Activity
import android.webkit.WebChromeClient
import engine.DartMessenger
import engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import webview.util.registerGeneratedPlugins
import webview.util.runPerceptronInitialization
import webview.util.setUpWebChromeClient
import webview.util.toJsonValue
import webviewapi.AndroidMessageCodecProvider
import webviewapi.StandardMessageCodec
import webviewapi.WebChromeClientApiHolder

/** Run, not tested: `mvn -q test -Dtest=WebViewHelpersExample` prints what each helper gives. */
@RunWith(RobolectricTestRunner::class)
class WebViewHelpersExample {
    /** A small api of the caller's: it only reports the clients that Dart asks it to make. */
    private class ChromeClients : WebChromeClientApiHolder() {
        override val codecProvider: AndroidMessageCodecProvider? = null

        /**
         * println returns Unit, so this prints its line and the channel replies listOf(null), as
         * ChannelsTest asserts for the same channel.
         */
        override fun pigeonDefaultConstructor(pigeonIdentifier: Long) = println("api: WebChromeClient $pigeonIdentifier made")

        override fun setSynchronousReturnValueForOnShowFileChooser(pigeonInstance: WebChromeClient, value: Boolean) {}

        override fun setSynchronousReturnValueForOnConsoleMessage(pigeonInstance: WebChromeClient, value: Boolean) {}

        override fun setSynchronousReturnValueForOnJsAlert(pigeonInstance: WebChromeClient, value: Boolean) {}

        override fun setSynchronousReturnValueForOnJsConfirm(pigeonInstance: WebChromeClient, value: Boolean) {}

        override fun setSynchronousReturnValueForOnJsPrompt(pigeonInstance: WebChromeClient, value: Boolean) {}
    }

    @Test
    fun run() {
        val engine = FlutterEngine()
        // setup() takes the Robolectric activity through its create, start and resume steps before
        // it is handed over.
        runPerceptronInitialization(Robolectric.buildActivity(Activity::class.java).setup().get(), engine)
        println("display metrics: ${engine.displayMetricsUpdater.last}")

        registerGeneratedPlugins(engine)
        println("plugins: ${engine.plugins}")

        val messenger = DartMessenger()
        val codec = StandardMessageCodec()
        setUpWebChromeClient(messenger, ChromeClients())
        // Encodes listOf(42) as Dart would; the 42 arrives as an Int and reaches
        // pigeonDefaultConstructor as 42L, and the lambda prints the decoded reply.
        messenger.send(
            "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor",
            codec.encodeMessage(listOf(42))
        ) { println("reply: ${codec.decodeMessage(it)}") }

        // intArrayOf gives an IntArray, not a List, so the conversion meets a primitive array next
        // to a nested map.
        println("json: ${mapOf("name" to "page", "sizes" to intArrayOf(1, 2), "meta" to mapOf("ok" to true)).toJsonValue()}")
    }
}
