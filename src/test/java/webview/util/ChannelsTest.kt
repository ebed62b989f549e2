/*
 * Checks the channel setup functions and the standard codec by playing the Dart side. send encodes
 * an argument list with a codec that maps four Mockito mocks to indexes, hands it to a
 * DartMessenger and decodes the reply. Most tests bind a mocked api, assert the reply list and
 * verify which api method ran, then bind null and expect no reply. Other tests cover error lists
 * from thrown exceptions, asynchronous replies through callbacks, and the codec's exact bytes and
 * round trips.
 */
package webview.util

import android.net.http.SslCertificate
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import engine.DartMessenger
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import pluginerrors.CallException
import webviewapi.AndroidMessageCodecProvider
import webviewapi.FlutterErrorException
import webviewapi.PigeonApiHolder
import webviewapi.StandardMessageCodec
import webviewapi.WebChromeClientApiHolder
import webviewapi.WebViewApiHolder

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /** The caller's codec: an object it knows travels as type 128 and its index among [instances]. */
    private class InstanceCodec(private vararg val instances: Any) : StandardMessageCodec() {
        override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
            // Compares by identity, so only these exact mocks get the custom type; cookieManager,
            // for example, is written as 128, then 3 and its index 1 as the four bytes 1, 0, 0, 0.
            val index = instances.indexOfFirst { it === value }
            if (index < 0) return super.writeValue(stream, value)
            stream.write(128)
            super.writeValue(stream, index)
        }

        /**
         * 128.toByte() is -128, the signed value buffer.get() returns for that marker; the Int
         * after it is read through super and indexes instances.
         */
        override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
            if (type == 128.toByte()) instances[super.readValueOfType(buffer.get(), buffer) as Int]
            else super.readValueOfType(type, buffer)
    }

    private val webView = mock(WebView::class.java)
    private val cookieManager = mock(CookieManager::class.java)
    private val authHandler = mock(HttpAuthHandler::class.java)
    private val dName = mock(SslCertificate.DName::class.java)
    /**
     * The order here fixes each mock's index: webView 0, cookieManager 1, authHandler 2, dName 3.
     */
    private val codec = InstanceCodec(webView, cookieManager, authHandler, dName)
    private val provider = object : AndroidMessageCodecProvider {
        override fun createCodec() = codec
    }
    private val messenger = DartMessenger()
    /**
     * doReturn stubs the getter without calling it, and both api mocks hand out the same provider
     * and so the same codec.
     */
    private val pigeonApi = mock(PigeonApiHolder::class.java).also { doReturn(provider).`when`(it).codecProvider }
    private val webViewApi = mock(WebViewApiHolder::class.java).also { doReturn(provider).`when`(it).codecProvider }

    /** Mockito's any() for a parameter that takes no null: Kotlin checks the null that any() gives. */
    private fun <T> anyValue(): T {
        // Registering the matcher is what counts; the null returned is not used by the stubbed
        // call.
        ArgumentMatchers.any<T>()
        return null as T
    }

    /** Sends the arguments as the Dart side; gives the decoded reply, or null where no handler is set. */
    private fun send(channel: String, vararg arguments: Any?): Any? {
        // reply stays null unless the messenger calls back before send returns, which the null-api
        // assertions depend on.
        var reply: Any? = null
        // The vararg becomes the argument list Dart would send, so send("X", webView) encodes
        // listOf(webView), with webView as type 128 and index 0.
        messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", codec.encodeMessage(arguments.toList())) {
            reply = codec.decodeMessage(it)
        }
        return reply
    }

    @Test
    fun cookieManagerChannels() {
        setUpCookieManager(messenger, pigeonApi)
        // setCookie returns Unit, which respond replies as listOf(null).
        assertEquals(listOf(null), send("CookieManager.setCookie", cookieManager, "https://a.test", "k=v"))
        verify(pigeonApi).setCookie(cookieManager, "https://a.test", "k=v")

        // Binding null is expected to leave the channel with no handler, so no reply comes back.
        setUpCookieManager(messenger, null)
        assertNull(send("CookieManager.setCookie", cookieManager, "https://a.test", "k=v"))
    }

    @Test
    fun webChromeClientChannelsWithTheStandardCodec() {
        // A plain mock returns null for codecProvider.
        val api = mock(WebChromeClientApiHolder::class.java)
        setUpWebChromeClient(messenger, api)
        // The 7 is encoded as an Int and must reach the api as 7L.
        assertEquals(listOf(null), send("WebChromeClient.pigeon_defaultConstructor", 7))
        verify(api).pigeonDefaultConstructor(7L)

        setUpWebChromeClient(messenger, null)
        assertNull(send("WebChromeClient.pigeon_defaultConstructor", 7))
    }

    @Test
    fun webViewChannelsReachTheirOwnOperations() {
        `when`(webViewApi.getTitle(webView)).thenReturn("Title")
        setUpWebView(messenger, webViewApi)
        assertEquals(listOf("Title"), send("WebView.getTitle", webView))
        send("WebView.goForward", webView)
        send("WebView.settings", webView, 3)
        // The null encoding travels as type 0 and reaches loadData as null.
        send("WebView.loadData", webView, "<p>", "text/html", null)
        verify(webViewApi).goForward(webView)
        verify(webViewApi).settings(webView, 3L)
        // Each verify shows that a channel reached its own operation number, not a neighbour's.
        verify(webViewApi).loadData(webView, "<p>", "text/html", null)

        setUpWebView(messenger, null)
        assertNull(send("WebView.getTitle", webView))
    }

    @Test
    fun httpAuthHandlerChannels() {
        `when`(pigeonApi.useHttpAuthUsernamePassword(authHandler)).thenReturn(true)
        setUpHttpAuthHandler(messenger, pigeonApi)
        // A Boolean result is replied as itself: listOf(true).
        assertEquals(listOf(true), send("HttpAuthHandler.useHttpAuthUsernamePassword", authHandler))

        setUpHttpAuthHandler(messenger, null)
        assertNull(send("HttpAuthHandler.useHttpAuthUsernamePassword", authHandler))
    }

    @Test
    fun sslCertificateDNameChannels() {
        `when`(pigeonApi.getOName(dName)).thenReturn("Org")
        setUpSslCertificateDName(messenger, pigeonApi)
        assertEquals(listOf("Org"), send("SslCertificateDName.getOName", dName))

        setUpSslCertificateDName(messenger, null)
        assertNull(send("SslCertificateDName.getOName", dName))
    }

    @Test
    fun thrownErrorsReplyTheirErrorList() {
        // getCName throws a plain exception and getDName throws the plugin error, so that the two
        // error list shapes can be compared.
        `when`(pigeonApi.getCName(dName)).thenThrow(IllegalStateException("bad"))
        `when`(pigeonApi.getDName(dName)).thenThrow(FlutterErrorException("code", "message", "details"))
        setUpSslCertificateDName(messenger, pigeonApi)

        val error = send("SslCertificateDName.getCName", dName) as List<*>
        // A plain exception gives its simple class name, its toString, and a third string of cause
        // and stack trace.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: bad"), error.take(2))
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: bad"))
        // FlutterErrorException replies exactly its code, message and details.
        assertEquals(listOf("code", "message", "details"), send("SslCertificateDName.getDName", dName))
    }

    @Test
    fun throwableToArrayListPutsCodeBeforeMessageForAPlainThrowable() {
        // Through the typealias, CallException is the same class as FlutterErrorException.
        assertEquals(listOf("code", "message", 1), CallException("code", "message", 1).throwableToArrayList())
        val plain = IllegalStateException("bad").throwableToArrayList()
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: bad"), plain.take(2))
        assertEquals(3, plain.size)
    }

    @Test
    fun asyncOperationsReplyFromTheirCallback() {
        // The api hands back the script's text as its value, or a failure for the script "fail".
        doAnswer {
            // arguments[2] is the done callback that respond passed to the api; calling it here,
            // before send returns, makes the reply arrive at once.
            val script = it.arguments[1] as String
            (it.arguments[2] as (Any?) -> Unit)(if (script == "fail") IllegalStateException().createFailure() else script)
        }.`when`(webViewApi).evaluateJavascript(anyValue(), anyValue(), anyValue())
        setUpWebView(messenger, webViewApi)
        assertEquals(listOf("1 + 1"), send("WebView.evaluateJavascript", webView, "1 + 1"))
        assertEquals("IllegalStateException", (send("WebView.evaluateJavascript", webView, "fail") as List<*>)[0])
    }

    @Test
    fun standardCodecWritesTheDartWireFormatAndRoundTripsEveryType() {
        val codec = StandardMessageCodec()
        // 12 for the list, 2 items, 7 for a string, length 1, 97 for 'a', then 6 for the double;
        // the stream then holds 6 bytes, so two zeros pad it to 8 before the eight little-endian
        // bytes of 2.5.
        val bytes = codec.encodeMessage(listOf("a", 2.5))!!
        assertArrayEquals(
            byteArrayOf(12, 2, 7, 1, 97, 6, 0, 0, 0, 0, 0, 0, 0, 0, 4, 64),
            ByteArray(bytes.remaining()).also { bytes.get(it) }
        )

        // Covers every type: 1L shl 40 needs the 8-byte Long, "é" has two UTF-8 bytes, and lengths
        // 300 and 70000 take the 254 and 255 size markers.
        val values = listOf(null, true, false, 1, 1L shl 40, 2.5, "é", "x".repeat(300), "y".repeat(70000), mapOf("k" to listOf(1)))
        // The byte array is checked apart because List equality compares arrays by identity.
        val decoded = codec.decodeMessage(codec.encodeMessage(values + byteArrayOf(1, 2))) as List<*>
        assertEquals(values, decoded.dropLast(1))
        assertArrayEquals(byteArrayOf(1, 2), decoded.last() as ByteArray)
        // writeValue has no case for Any(), so encoding fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { codec.encodeMessage(listOf(Any())) }
    }
}
