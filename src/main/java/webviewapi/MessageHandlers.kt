/*
 * Turns decoded channel messages into calls on the api holders and sends back their results. Each
 * handler is built with one operation number, which picks the api method. The handler reads that
 * method's arguments by position from the message list and runs inside respond, which owns the
 * reply format and error handling. Synchronous operations pass their return value to done.
 * Asynchronous ones pass done itself to the api, so the reply waits for the api's callback.
 */
package webviewapi

import android.net.http.SslCertificate
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import channels.BasicMessageChannel
import results.ResultFailure
import webview.util.createFailure
import webview.util.throwableToList

/**
 * The one try-and-reply of every handler. The operation gets the message's arguments and a
 * callback: a sync operation hands its result to it, an async one hands the callback to the api.
 * The reply is listOf(result), listOf(null) for an operation that returns nothing, or the error
 * list of what was thrown or handed back as a ResultFailure.
 */
internal fun respond(
    message: Any?,
    reply: BasicMessageChannel.Reply,
    operation: (arguments: List<Any?>, done: (Any?) -> Unit) -> Unit
) {
    // Unit becomes null because a sync operation that returns nothing still passes its Unit
    // result, and StandardMessageCodec has no case for Unit; setCookie, for example, replies
    // listOf(null).
    val done: (Any?) -> Unit = { result ->
        reply.reply(if (result is ResultFailure) result.exception.throwableToList() else listOf(result.takeIf { it != Unit }))
    }
    try {
        // The cast sits inside try, so a message that is not a list, or a wrong argument type or
        // index in the operation, ends in an error reply instead of escaping the handler.
        operation(message as List<Any?>, done)
    } catch (exception: Throwable) {
        done(exception.createFailure())
    }
}

class CookieManagerMessageHandler(private val api: PigeonApiHolder, private val operation: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = respond(message, reply) { arguments, done ->
        when (operation) {
            // The identifier decodes as Int or Long depending on its size, so it is read as Number
            // and widened: Dart's 7 arrives as Int 7 and reaches instance as 7L.
            0 -> done(api.instance((arguments[0] as Number).toLong()))
            1 -> done(api.setCookie(arguments[0] as CookieManager, arguments[1] as String, arguments[2] as String))
            // done goes to the api instead of being called here, so the reply is sent only when
            // removeAllCookies calls back.
            2 -> api.removeAllCookies(arguments[0] as CookieManager, done)
            else -> done(
                api.setAcceptThirdPartyCookies(arguments[0] as CookieManager, arguments[1] as WebView, arguments[2] as Boolean)
            )
        }
    }
}

class HttpAuthHandlerMessageHandler(private val api: PigeonApiHolder, private val operation: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = respond(message, reply) { arguments, done ->
        val handler = arguments[0] as HttpAuthHandler
        // Operation 0 replies listOf(Boolean); cancel and proceed return Unit and reply
        // listOf(null); any number above 1 runs proceed.
        done(when (operation) {
            0 -> api.useHttpAuthUsernamePassword(handler)
            1 -> api.cancel(handler)
            else -> api.proceed(handler, arguments[1] as String, arguments[2] as String)
        })
    }
}

class SslCertificateDNameMessageHandler(private val api: PigeonApiHolder, private val operation: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = respond(message, reply) { arguments, done ->
        val name = arguments[0] as SslCertificate.DName
        // Any number other than 0, 1 and 2 reads the U name.
        done(when (operation) {
            0 -> api.getCName(name)
            1 -> api.getDName(name)
            2 -> api.getOName(name)
            else -> api.getUName(name)
        })
    }
}

class WebChromeClientMessageHandler(private val api: WebChromeClientApiHolder, private val operation: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = respond(message, reply) { arguments, done ->
        if (operation == 0) {
            done(api.pigeonDefaultConstructor((arguments[0] as Number).toLong()))
            return@respond
        }
        val client = arguments[0] as WebChromeClient
        val value = arguments[1] as Boolean
        // The rest all take a client and a Boolean; any number above 4 sets the JS prompt value.
        done(when (operation) {
            1 -> api.setSynchronousReturnValueForOnShowFileChooser(client, value)
            2 -> api.setSynchronousReturnValueForOnConsoleMessage(client, value)
            3 -> api.setSynchronousReturnValueForOnJsAlert(client, value)
            4 -> api.setSynchronousReturnValueForOnJsConfirm(client, value)
            else -> api.setSynchronousReturnValueForOnJsPrompt(client, value)
        })
    }
}
