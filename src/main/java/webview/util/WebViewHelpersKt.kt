/*
 * Collects top-level helpers for a Flutter WebView bridge: error-to-list conversion, reflective
 * calls, context and view lookups, display metrics, coroutine context plumbing and JSON
 * conversion. Each setUp function binds named message channels on one BinaryMessenger, all sharing
 * a codec taken from the api holder or a new StandardMessageCodec. Each channel then either gets a
 * handler built from the api or has its handler cleared when the api is null. createFailure and
 * throwIfFailure wrap a throwable as a value and throw it again. The coroutine helpers hold no
 * state of their own, apart from the interceptor cached on each ContinuationImpl.
 */
package webview.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import channels.BasicMessageChannel
import collections.EmptyListHolder
import continuations.BaseContinuation
import continuations.ContinuationImpl
import coroutines.CombineContextOperation
import coroutines.Continuation
import coroutines.ContinuationInterceptor
import coroutines.ContinuationInterceptorKey
import coroutines.CoroutineContext
import coroutines.CoroutineContextElement
import coroutines.CoroutineContextKey
import coroutines.EmptyCoroutineContext
import dispatchers.CoroutineDispatcher
import dispatchinternal.DispatchedContinuation
import display.DisplayConstants
import display.DisplayDefaults
import display.DisplayStateHolder
import engine.FlutterEngine
import functions.BinaryFunction
import insets.WindowInsetsCompat
import insets.WindowInsetsCompatBuilderApi
import insets.WindowInsetsCompatBuilderApi29
import insets.WindowInsetsCompatBuilderApi30
import io.flutter.plugins.GeneratedPluginRegistrant
import java.lang.reflect.Array
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Arrays
import java.util.Collections
import messaging.BinaryMessenger
import messaging.MessageCodec
import org.json.JSONArray
import org.json.JSONObject
import platform.SdkVersionHolder
import pluginerrors.CallException
import reflection.SuppressedMethodHolder
import results.ResultFailure
import viewmatch.ViewPredicate
import webviewapi.CookieManagerMessageHandler
import webviewapi.FlutterErrorException
import webviewapi.HttpAuthHandlerMessageHandler
import webviewapi.PigeonApiHolder
import webviewapi.SslCertificateDNameMessageHandler
import webviewapi.StandardMessageCodec
import webviewapi.WebChromeClientApiHolder
import webviewapi.WebChromeClientMessageHandler
import webviewapi.WebViewApiHolder
import webviewhandlers.WebViewApiHandler
import windowinfo.WindowInsetsHelper
import windowinfo.WindowManagerHelper

/**
 * Produces the three-entry error form code, message, details. A FlutterErrorException supplies its
 * own three fields. Any other throwable gives its simple class name, its toString(), and a string
 * joining its cause with the full stack trace, so the receiver always gets exactly three entries.
 */
fun Throwable.throwableToList(): List<Any?> =
    if (this is FlutterErrorException) {
        toList(this.code, this.message, this.details)
    } else {
        toList(
            this.javaClass.simpleName,
            this.toString(),
            "Cause: " + this.cause + ", Stacktrace: " + Log.getStackTraceString(this))
    }

/**
 * Self-suppression is skipped, since Throwable.addSuppressed rejects the throwable itself. When
 * the stored SDK version is known and below KITKAT, the call goes through the reflected method in
 * SuppressedMethodHolder, and nothing happens if that holder has no method. An unknown (null)
 * version takes the direct addSuppressed path.
 */
fun Throwable.addSuppressedCompat(other: Throwable) {
    if (this !== other) {
        val sdkVersion = SdkVersionHolder.sdkVersion
        if (sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT) {
            SuppressedMethodHolder.addSuppressedMethod?.invoke(this, other)
        } else {
            addSuppressed(other)
        }
    }
}

/**
 * Pushes the physical screen size and density of the activity behind context to the engine, and
 * returns without effect when no Activity wraps the context.
 */
fun runPerceptronInitialization(context: Context, flutterEngine: FlutterEngine) {
    val activity = findActivity(context) ?: return
    // Reads kept for their class initialization.
    DisplayConstants.DEFAULT_VALUE
    DisplayDefaults.INSTANCE.javaClass
    DisplayStateHolder.INSTANCE
    val sdkInt = Build.VERSION.SDK_INT

    // On R and later the bounds come from the window service's maximum window metrics. Before R
    // the default display's real size is placed at the origin, so a 1080 by 2400 display gives
    // Rect(0, 0, 1080, 2400).
    val screenRect: Rect = if (sdkInt >= Build.VERSION_CODES.R) {
        (WindowManagerHelper.getWindowService(activity) as WindowManager).maximumWindowMetrics.bounds
    } else {
        val defaultDisplay = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        defaultDisplay.getRealSize(point)
        Rect(0, 0, point.x, point.y)
    }
    val windowInsetsCompat: WindowInsetsCompat = if (sdkInt >= Build.VERSION_CODES.R) {
        if (sdkInt < Build.VERSION_CODES.R) {
            throw Exception("Incompatible SDK version")
        }
        WindowInsetsHelper.INSTANCE.computeWindowInsets(activity)
    } else {
        (if (sdkInt >= Build.VERSION_CODES.R) WindowInsetsCompatBuilderApi30()
        else if (sdkInt >= Build.VERSION_CODES.Q) WindowInsetsCompatBuilderApi29()
        else WindowInsetsCompatBuilderApi()).build()
    }

    val left = screenRect.left
    val top = screenRect.top
    val right = screenRect.right
    val bottom = screenRect.bottom
    // Both checks reject an inverted rectangle before its size is used; a rect built from a Point
    // at the origin with non-negative size always passes.
    if (left > right) {
        throw IllegalArgumentException("Left must be less than or equal to right, left: $left, right: $right")
    }
    if (top > bottom) {
        throw IllegalArgumentException("top must be less than or equal to bottom, top: $top, bottom: $bottom")
    }
    // Width and height are pixel counts sent as floats, so the example above reaches the engine as
    // 1080f and 2400f, alongside the density taken unchanged from the context's resources.
    val width = screenRect.width().toFloat()
    val height = screenRect.height().toFloat()
    val density = context.resources.displayMetrics.density

    // The metrics are always reported for Display.DEFAULT_DISPLAY, whichever display the activity
    // is on.
    flutterEngine.displayMetricsUpdater.updateDisplayMetrics(
        Display.DEFAULT_DISPLAY,
        width,
        height,
        density
    )
}

/**
 * A null handler yields null instead of a proxy. The proxy implements only clazz, which
 * Proxy.newProxyInstance requires to be an interface visible from the class loader of
 * GeneratedPluginRegistrant. Every call made on the proxy is routed to handler.
 */
fun createProxy(clazz: Class<*>, handler: InvocationHandler?): Any? {
    if (handler == null) return null
    return Proxy.newProxyInstance(GeneratedPluginRegistrant::class.java.classLoader, arrayOf(clazz), handler)
}

/**
 * Walks the ContextWrapper chain through baseContext until an Activity appears. The Activity test
 * must stay before the ContextWrapper test, because an Activity is itself a ContextWrapper and
 * would otherwise be unwrapped past. A context that is neither, or a null base, ends in null.
 */
fun findActivity(context: Context?): Activity? {
    if (context == null) return null
    if (context is Activity) return context
    if (context is ContextWrapper) return findActivity(context.baseContext)
    return null
}

/**
 * From N the path comes from Context.getDataDir; earlier releases read the same directory from
 * applicationInfo.dataDir.
 */
fun getDataDirPath(context: Context): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return context.dataDir.path
    }
    return context.applicationInfo.dataDir
}

fun dispatchLifecycleEvent(
        callables: List<*>?,
        lifecycleOwner: LifecycleOwner?,
        event: Lifecycle.Event?,
        observer: Any?
) {
    // A null or empty list returns without effect. The observer's methods are called from the last
    // to the first, each with as many of (owner, event) as it takes.
    if (callables == null) return
    for (index in callables.size - 1 downTo 0) {
        // Each entry is cast to Method, so a list holding any other element type fails with
        // ClassCastException.
        val callable = callables[index] as Method
        try {
            when (callable.parameterTypes.size) {
                0 -> callable.invoke(observer)
                1 -> callable.invoke(observer, lifecycleOwner)
                else -> callable.invoke(observer, lifecycleOwner, event)
            }
        } catch (ite: InvocationTargetException) {
            // A failure inside an observer method is rethrown with the observer's own exception as
            // cause, not the reflection wrapper. The loop stops there, so methods nearer the front
            // of the list are not called.
            throw RuntimeException("Failed to call observer method", ite.cause)
        } catch (iae: IllegalAccessException) {
            // IllegalAccessException arises when the Method is not accessible from here; it is
            // wrapped unchanged.
            throw RuntimeException(iae)
        }
    }
}

/**
 * Returns an immutable list of exactly one entry, which may be null.
 */
fun Any?.singletonListOf(): List<Any?> = Collections.singletonList(this)

/**
 * Returns a capacity sized so that currentSize entries fill at most three quarters of it. Negative
 * input comes back unchanged, and sizes below 3 just add one, so 2 gives 3. Below 2^30, 10 gives
 * 10 / 0.75 + 1 = 14.33, truncated to 14, and 14 * 0.75 = 10.5 covers the 10 entries. From 2^30 on
 * the result is pinned to Int.MAX_VALUE.
 */
fun growCapacity(currentSize: Int): Int = when {
    currentSize < 0 -> currentSize
    currentSize < 3 -> currentSize + 1
    currentSize < 1073741824 -> (currentSize / 0.75f + 1.0f).toInt()
    else -> Int.MAX_VALUE
}

/**
 * With no arguments the shared EmptyListHolder.EMPTY is returned. Otherwise Arrays.asList gives a
 * fixed-size list, so add or remove on the result throws UnsupportedOperationException.
 */
fun toList(vararg objects: Any?): List<Any?> = if (objects.isNotEmpty()) Arrays.asList(*objects) else EmptyListHolder.EMPTY

fun registerGeneratedPlugins(flutterEngine: FlutterEngine?) {
    try {
        // Looks up the static registerWith(FlutterEngine) on GeneratedPluginRegistrant by
        // reflection and calls it with a null receiver, as a static method needs none.
        GeneratedPluginRegistrant::class.java.getDeclaredMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    } catch (e: Exception) {
        // A missing method, or any exception thrown during registration, is logged under
        // GeneratedPluginsRegister and swallowed, so the caller continues either way.
        Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine ($flutterEngine)"
                        + " but could not find or invoke the GeneratedPluginRegistrant.",
        )
        Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
    }
}

/**
 * Binds the four CookieManager channels. Each gets a new handler made from the same api, with its
 * own index from 0 to 3 in channel order; a null api clears the handler on all four names instead.
 */
fun setUpCookieManager(binaryMessenger: BinaryMessenger, api: PigeonApiHolder?) {
    // StandardMessageCodec is used when api, the provider, or the created codec is null.
    val codec: MessageCodec = api?.codecProvider?.createCodec() ?: StandardMessageCodec()
    val instanceCookieManagerChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance",
        codec
    ).apply {
        setMessageHandler(api?.let { CookieManagerMessageHandler(api, 0) })
    }
    val setCookieChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie",
        codec
    ).apply {
        setMessageHandler(api?.let { CookieManagerMessageHandler(api, 1) })
    }
    val removeAllCookiesChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies",
        codec
    ).apply {
        setMessageHandler(api?.let { CookieManagerMessageHandler(api, 2) })
    }
    val setAcceptThirdPartyCookiesChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies",
        codec
    ).apply {
        setMessageHandler(api?.let { CookieManagerMessageHandler(api, 3) })
    }
}

/**
 * Follows the same binding pattern as setUpCookieManager for the six WebChromeClient channels,
 * with indices 0 to 5 in channel order and WebChromeClientMessageHandler as the handler type.
 */
fun setUpWebChromeClient(binaryMessenger: BinaryMessenger, api: WebChromeClientApiHolder?) {
    val codec: MessageCodec = api?.codecProvider?.createCodec() ?: StandardMessageCodec()
    val defaultConstructorChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 0) })
    }
    val onShowFileChooserChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 1) })
    }
    val onConsoleMessageChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 2) })
    }
    val onJsAlertChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 3) })
    }
    val onJsConfirmChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 4) })
    }
    val onJsPromptChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt",
        codec
    ).apply {
        setMessageHandler(api?.let { WebChromeClientMessageHandler(api, 5) })
    }
}

/**
 * Binds the twenty-three WebView channels. A non-null api is handed to
 * WebViewApiHandler.bindChannel together with an index and the channel itself, and each index from
 * 0 to 22 is used exactly once. A null api clears every channel's handler.
 */
fun setUpWebView(binaryMessenger: BinaryMessenger, api: WebViewApiHolder?) {
    val codec: MessageCodec = api?.codecProvider?.createCodec() ?: StandardMessageCodec()
    val defaultConstructorChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 0, this)
        }
    }
    val settingsChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.settings",
        codec
    ).apply {
        // The index belongs to the channel name, not to its position: settings takes 11 and
        // loadData takes 15, while goForward takes 1, so a name and its index must always move
        // together.
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 11, this)
        }
    }
    val loadDataChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.loadData",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 15, this)
        }
    }
    val loadDataWithBaseUrlChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 16, this)
        }
    }
    val loadUrlChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 17, this)
        }
    }
    val postUrlChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 18, this)
        }
    }
    val getUrlChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 19, this)
        }
    }
    val canGoBackChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 20, this)
        }
    }
    val canGoForwardChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 21, this)
        }
    }
    val goBackChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.goBack",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 22, this)
        }
    }
    val goForwardChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.goForward",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 1, this)
        }
    }
    val reloadChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.reload",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 2, this)
        }
    }
    val clearCacheChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 3, this)
        }
    }
    val evaluateJavascriptChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 4, this)
        }
    }
    val getTitleChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 5, this)
        }
    }
    val setWebContentsDebuggingEnabledChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 6, this)
        }
    }
    val setWebViewClientChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 7, this)
        }
    }
    val addJavaScriptChannelChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 8, this)
        }
    }
    val removeJavaScriptChannelChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 9, this)
        }
    }
    val setDownloadListenerChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 10, this)
        }
    }
    val setWebChromeClientChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 12, this)
        }
    }
    val setBackgroundColorChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 13, this)
        }
    }
    val destroyChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebView.destroy",
        codec
    ).apply {
        when (api) {
            null -> setMessageHandler(null)
            else -> WebViewApiHandler.bindChannel(api, 14, this)
        }
    }
}

/**
 * Follows the same pattern for the three HttpAuthHandler channels, with indices 0 to 2 in channel
 * order.
 */
fun setUpHttpAuthHandler(binaryMessenger: BinaryMessenger, api: PigeonApiHolder?) {
    val codec: MessageCodec = api?.codecProvider?.createCodec() ?: StandardMessageCodec()
    val useHttpAuthUsernamePasswordChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword",
        codec
    ).apply {
        setMessageHandler(api?.let { HttpAuthHandlerMessageHandler(api, 0) })
    }
    val cancelChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel",
        codec
    ).apply {
        setMessageHandler(api?.let { HttpAuthHandlerMessageHandler(api, 1) })
    }
    val proceedChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed",
        codec
    ).apply {
        setMessageHandler(api?.let { HttpAuthHandlerMessageHandler(api, 2) })
    }
}

/**
 * Follows the same pattern for the four SslCertificateDName name getters, with indices 0 to 3 in
 * channel order.
 */
fun setUpSslCertificateDName(binaryMessenger: BinaryMessenger, api: PigeonApiHolder?) {
    val codec: MessageCodec = api?.codecProvider?.createCodec() ?: StandardMessageCodec()
    val getCNameChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName",
        codec
    ).apply {
        setMessageHandler(api?.let { SslCertificateDNameMessageHandler(api, 0) })
    }
    val getDNameChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName",
        codec
    ).apply {
        setMessageHandler(api?.let { SslCertificateDNameMessageHandler(api, 1) })
    }
    val getONameChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName",
        codec
    ).apply {
        setMessageHandler(api?.let { SslCertificateDNameMessageHandler(api, 2) })
    }
    val getUNameChannel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName",
        codec
    ).apply {
        setMessageHandler(api?.let { SslCertificateDNameMessageHandler(api, 3) })
    }
}

/**
 * Always holds exactly three entries, in the order code, message, details. For a plain throwable,
 * entry 0 is the simple class name and entry 1 is toString(), as in throwableToList.
 */
fun Throwable.throwableToArrayList(): ArrayList<Any?> {
    // Capacity 3 matches the three entries that both branches always add.
    val wrapped = ArrayList<Any?>(3)
    // The structured branch here tests for CallException, a different type from the
    // FlutterErrorException tested by throwableToList, so the two functions can shape the same
    // throwable differently.
    if (this is CallException) {
        wrapped.add(code)
        wrapped.add(message)
        wrapped.add(details)
    } else {
        wrapped.add(javaClass.simpleName)
        wrapped.add(toString())
        wrapped.add("Cause: " + cause + ", Stacktrace: " + Log.getStackTraceString(this))
    }
    return wrapped
}

/**
 * Rethrows the exception held by a ResultFailure; every other value, null included, returns
 * normally.
 */
fun Any?.throwIfFailure() {
    if (this is ResultFailure) {
        throw exception
    }
}

val Continuation.intercepted: Continuation
    get() {
        // Any continuation that is not a ContinuationImpl is returned as it stands, with no
        // interception.
        val continuationImpl = this as? ContinuationImpl ?: return this
        // The intercepted continuation is created once and cached on the continuation.
        return continuationImpl.intercepted ?: run {
            // Requires a non-null context, since !! throws otherwise. Any interceptor found under
            // ContinuationInterceptorKey must be a CoroutineDispatcher, because it is cast to one.
            val interceptor = continuationImpl.context!!.get(ContinuationInterceptorKey.INSTANCE) as ContinuationInterceptor?
            val created: Continuation = if (interceptor != null) {
                DispatchedContinuation(interceptor as CoroutineDispatcher, continuationImpl)
            } else {
                // With no interceptor the continuation itself is cached, so later reads skip the
                // lookup as well.
                continuationImpl
            }
            continuationImpl.intercepted = created
            created
        }
    }

/**
 * Looks up a key in a context made of a single element: the element answers only for its own key,
 * compared with ==, and null is returned for any other.
 */
fun elementForKey(element: CoroutineContextElement, key: CoroutineContextKey): CoroutineContextElement? =
    if (element.key == key) element else null

/**
 * Removing the element's own key leaves the empty context; any other key leaves the element
 * unchanged.
 */
fun minusKey(element: CoroutineContextElement, key: CoroutineContextKey): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext.INSTANCE else element

/**
 * Adding the empty context, checked by identity, returns left as it is. Otherwise context is
 * folded with left as the starting value, and CombineContextOperation merges one element of
 * context at a time into the accumulated result.
 */
fun plusContext(left: CoroutineContext, context: CoroutineContext): CoroutineContext =
    if (context !== EmptyCoroutineContext.INSTANCE) context.fold(left, CombineContextOperation.INSTANCE) as CoroutineContext else left

/**
 * Treats the single element as the left-hand context for plusContext.
 */
fun combineContexts(element: CoroutineContextElement, context: CoroutineContext): CoroutineContext = plusContext(element, context)

/**
 * Runs a depth-first, pre-order search: a view is tested before its children, children are visited
 * in index order, and the first match ends the whole search with true. Only ViewGroup views are
 * descended into. A null view, or a tree with no match, gives false.
 */
fun containsMatchingView(view: View?, predicate: ViewPredicate): Boolean {
    if (view == null) {
        return false
    }

    if (predicate.matches(view)) {
        return true
    }

    if (view is ViewGroup) {
        for (childIndex in 0 until view.childCount) {
            if (containsMatchingView(view.getChildAt(childIndex), predicate)) {
                return true
            }
        }
    }

    return false
}

fun createCoroutine(receiver: Any?, completion: Continuation, block: BinaryFunction): Continuation {
    // block must be a BaseContinuation, since it is cast to one; its create method builds the new
    // continuation from receiver and completion.
    return (block as BaseContinuation).create(receiver, completion)
}

fun Throwable.createFailure(): ResultFailure {
    // Wraps the throwable so it can travel as a value; throwIfFailure is what throws it again.
    return ResultFailure(this)
}

/**
 * Converts a Kotlin or Java value into something org.json can hold. Null becomes JSONObject.NULL
 * and existing JSON values pass through. Collections and arrays become a JSONArray and maps a
 * JSONObject, with each entry converted by recursion, so listOf(1, "a", null) becomes [1, "a",
 * JSONObject.NULL].
 */
fun Any?.toJsonValue(): Any? {
    return when {
        this == null -> JSONObject.NULL
        this is JSONArray || this is JSONObject -> this
        this == JSONObject.NULL -> this
        else -> try {
            when {
                this is Collection<*> -> JSONArray().also {
                    forEach { child ->
                        it.put(child.toJsonValue()) }
                }
                // The array test goes through reflection, so primitive arrays such as IntArray are
                // handled too, read element by element via java.lang.reflect.Array.
                this::class.java.isArray -> {
                    JSONArray().also {
                        for (i in 0 until Array.getLength(this)) {
                            it.put(
                                Array.get(this, i)
                                    .toJsonValue()
                            )
                        }
                    }
                }
                this is Map<*, *> -> {
                    val result = JSONObject()
                    // Keys are cast to String, so a map with any other key type throws, and the
                    // catch below turns that into null for the whole map.
                    forEach { (key, value) -> result.put(key as String, value.toJsonValue()) }
                    result
                }
                // Boxed primitives and strings are returned as they are, since JSONArray and
                // JSONObject accept these types directly.
                this is Boolean
                    || this is Byte
                    || this is Char
                    || this is Double
                    || this is Float
                    || this is Int
                    || this is Long
                    || this is Short
                    || this is String -> {
                    this
                }
                // Any other class from a java.* package, such as java.math.BigDecimal, becomes its
                // toString(); classes from other packages become null. A class with no package
                // throws at !! and so also ends as null.
                this::class.java.`package`!!.name.startsWith("java.") -> toString()
                else -> null
            }
        } catch (e: Exception) {
            // Values that cannot be converted become null.
            null
        }
    }
}
