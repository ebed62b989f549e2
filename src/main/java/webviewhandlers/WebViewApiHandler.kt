/*
 * Routes each WebView channel message to the one WebViewApiHolder method picked by the handler's
 * operation number. onMessage first takes the operations whose first argument is not a WebView, or
 * whose reply comes later. Every other number casts the first argument to WebView and goes through
 * onWebView, whose result becomes the reply. bindChannel attaches one handler to a channel, so
 * that channel serves one operation.
 */
package webviewhandlers

import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import channels.BasicMessageChannel
import webviewapi.WebViewApiHolder
import webviewapi.respond

/** The operation numbers are setUpWebView's; each stays paired with its channel. */
class WebViewApiHandler(private val api: WebViewApiHolder, private val operation: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = respond(message, reply) { arguments, done ->
        when (operation) {
            // The identifier is read as Number because the codec gives an Int for small values and
            // a Long for large ones.
            0 -> done(api.pigeonDefaultConstructor((arguments[0] as Number).toLong()))
            // Passes done to the api, so the reply waits for evaluateJavascript's callback,
            // whether that brings a value or a failure.
            4 -> api.evaluateJavascript(arguments[0] as WebView, arguments[1] as String, done)
            // This operation is static: its only argument is the Boolean, with no WebView to cast.
            6 -> done(api.setWebContentsDebuggingEnabled(arguments[0] as Boolean))
            else -> done(onWebView(arguments[0] as WebView, arguments))
        }
    }

    /**
     * Reached for every operation except 0, 4 and 6; any number not listed, such as 22, calls
     * goBack. Unit results reply listOf(null), while getTitle, getUrl and the two can-go checks
     * reply with their value.
     */
    private fun onWebView(view: WebView, arguments: List<Any?>): Any? = when (operation) {
        1 -> api.goForward(view)
        2 -> api.reload(view)
        3 -> api.clearCache(view, arguments[1] as Boolean)
        5 -> api.getTitle(view)
        7 -> api.setWebViewClient(view, arguments[1] as WebViewClient?)
        // !! turns a null channel into a NullPointerException, which respond sends back as an
        // error list.
        8 -> api.addJavaScriptChannel(view, arguments[1]!!)
        9 -> api.removeJavaScriptChannel(view, arguments[1] as String)
        10 -> api.setDownloadListener(view, arguments[1] as DownloadListener?)
        // The second argument is the identifier the settings are kept under; Dart's 3 arrives as
        // Int and becomes 3L.
        11 -> api.settings(view, (arguments[1] as Number).toLong())
        12 -> api.setWebChromeClient(view, arguments[1] as WebChromeClient?)
        13 -> api.setBackgroundColor(view, (arguments[1] as Number).toLong())
        14 -> api.destroy(view)
        15 -> api.loadData(view, arguments[1] as String, arguments[2] as String?, arguments[3] as String?)
        16 -> api.loadDataWithBaseUrl(
            view,
            arguments[1] as String?,
            arguments[2] as String,
            arguments[3] as String?,
            arguments[4] as String?,
            arguments[5] as String?
        )
        17 -> api.loadUrl(view, arguments[1] as String, arguments[2] as Map<String, String>)
        18 -> api.postUrl(view, arguments[1] as String, arguments[2] as ByteArray)
        19 -> api.getUrl(view)
        20 -> api.canGoBack(view)
        21 -> api.canGoForward(view)
        else -> api.goBack(view)
    }

    companion object {
        /** Sets a handler for the operation on the channel. */
        @JvmStatic
        fun bindChannel(api: WebViewApiHolder, operation: Int, channel: BasicMessageChannel) {
            // The channel decodes each message with its codec before onMessage runs and encodes
            // the reply afterward.
            channel.setMessageHandler(WebViewApiHandler(api, operation))
        }
    }
}
