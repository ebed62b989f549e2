/*
 * Declares the abstract operations that the message handlers call, one holder per group of
 * channels: CookieManager, HttpAuthHandler and SslCertificate.DName in PigeonApiHolder, then
 * WebChromeClient settings, then WebView. Each handler casts the decoded message list by position
 * and passes the values straight in, so parameter order here must match the argument order Dart
 * sends. A method's return value becomes the only element of the reply list, and a Unit return
 * becomes null there. Each holder also exposes an optional codecProvider.
 */
package webviewapi

import android.net.http.SslCertificate
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

// The caller implements these. An operation given a pigeonIdentifier keeps the object it makes
// under that identifier; an async one calls callback with its value or a ResultFailure.

abstract class PigeonApiHolder {
    abstract val codecProvider: AndroidMessageCodecProvider?

    abstract fun instance(pigeonIdentifier: Long)

    /**
     * This is CookieManagerMessageHandler operation 1; it returns nothing, so Dart gets
     * listOf(null).
     */
    abstract fun setCookie(pigeonInstance: CookieManager, url: String, value: String)

    /**
     * Asynchronous: the handler passes its reply callback in as callback and sends nothing until
     * the implementation calls it with a value or a ResultFailure.
     */
    abstract fun removeAllCookies(pigeonInstance: CookieManager, callback: (Any?) -> Unit)

    abstract fun setAcceptThirdPartyCookies(pigeonInstance: CookieManager, webView: WebView, accept: Boolean)

    /**
     * The Boolean reaches Dart as listOf(true) or listOf(false).
     */
    abstract fun useHttpAuthUsernamePassword(pigeonInstance: HttpAuthHandler): Boolean

    abstract fun cancel(pigeonInstance: HttpAuthHandler)

    abstract fun proceed(pigeonInstance: HttpAuthHandler, username: String, password: String)

    /**
     * Operations 0 to 3 of SslCertificateDNameMessageHandler reach these four getters in order.
     */
    abstract fun getCName(pigeonInstance: SslCertificate.DName): String

    abstract fun getDName(pigeonInstance: SslCertificate.DName): String

    abstract fun getOName(pigeonInstance: SslCertificate.DName): String

    abstract fun getUName(pigeonInstance: SslCertificate.DName): String
}

/**
 * Backs WebChromeClientMessageHandler: operation 0 is the constructor, and 1 to 5 are the five
 * setters below in order.
 */
abstract class WebChromeClientApiHolder {
    abstract val codecProvider: AndroidMessageCodecProvider?

    abstract fun pigeonDefaultConstructor(pigeonIdentifier: Long)

    abstract fun setSynchronousReturnValueForOnShowFileChooser(pigeonInstance: WebChromeClient, value: Boolean)

    abstract fun setSynchronousReturnValueForOnConsoleMessage(pigeonInstance: WebChromeClient, value: Boolean)

    abstract fun setSynchronousReturnValueForOnJsAlert(pigeonInstance: WebChromeClient, value: Boolean)

    abstract fun setSynchronousReturnValueForOnJsConfirm(pigeonInstance: WebChromeClient, value: Boolean)

    abstract fun setSynchronousReturnValueForOnJsPrompt(pigeonInstance: WebChromeClient, value: Boolean)
}

/**
 * Backs WebViewApiHandler, whose operation numbers follow these declarations in order, from 0 for
 * the constructor to 21 for canGoForward; goBack takes every other number.
 */
abstract class WebViewApiHolder {
    abstract val codecProvider: AndroidMessageCodecProvider?

    abstract fun pigeonDefaultConstructor(pigeonIdentifier: Long)

    abstract fun goForward(pigeonInstance: WebView)

    abstract fun reload(pigeonInstance: WebView)

    abstract fun clearCache(pigeonInstance: WebView, includeDiskFiles: Boolean)

    /**
     * Asynchronous like removeAllCookies: the reply waits until callback is called.
     */
    abstract fun evaluateJavascript(pigeonInstance: WebView, javascriptString: String, callback: (Any?) -> Unit)

    /**
     * A null title reaches Dart as listOf(null), the same reply as a method that returns nothing.
     */
    abstract fun getTitle(pigeonInstance: WebView): String?

    abstract fun setWebContentsDebuggingEnabled(enabled: Boolean)

    abstract fun setWebViewClient(pigeonInstance: WebView, client: WebViewClient?)

    /**
     * The handler applies !! to the decoded argument, so a null channel becomes an error reply
     * before this is called.
     */
    abstract fun addJavaScriptChannel(pigeonInstance: WebView, channel: Any)

    abstract fun removeJavaScriptChannel(pigeonInstance: WebView, name: String)

    abstract fun setDownloadListener(pigeonInstance: WebView, listener: DownloadListener?)

    /** Keeps the view's WebSettings under pigeonIdentifier. */
    abstract fun settings(pigeonInstance: WebView, pigeonIdentifier: Long)

    abstract fun setWebChromeClient(pigeonInstance: WebView, client: WebChromeClient?)

    /**
     * Takes a Long because the handler widens whatever Number the codec decoded; the standard
     * codec gives an Int for its 4-byte type.
     */
    abstract fun setBackgroundColor(pigeonInstance: WebView, color: Long)

    abstract fun destroy(pigeonInstance: WebView)

    abstract fun loadData(pigeonInstance: WebView, data: String, mimeType: String?, encoding: String?)

    abstract fun loadDataWithBaseUrl(
        pigeonInstance: WebView,
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    )

    abstract fun loadUrl(pigeonInstance: WebView, url: String, headers: Map<String, String>)

    /**
     * data arrives as the codec's byte array type, number 8.
     */
    abstract fun postUrl(pigeonInstance: WebView, url: String, data: ByteArray)

    abstract fun getUrl(pigeonInstance: WebView): String?

    abstract fun canGoBack(pigeonInstance: WebView): Boolean

    abstract fun canGoForward(pigeonInstance: WebView): Boolean

    abstract fun goBack(pigeonInstance: WebView)
}
