package coroutines

import functions.BinaryFunction

interface CoroutineContextKey

interface CoroutineContext {
    operator fun get(key: CoroutineContextKey): CoroutineContextElement?

    fun fold(initial: Any?, operation: BinaryFunction): Any?

    fun minusKey(key: CoroutineContextKey): CoroutineContext
}

/** An element is a context of one. */
interface CoroutineContextElement : CoroutineContext {
    val key: CoroutineContextKey

    override fun get(key: CoroutineContextKey): CoroutineContextElement? = webview.util.elementForKey(this, key)

    override fun fold(initial: Any?, operation: BinaryFunction): Any? = operation(initial, this)

    override fun minusKey(key: CoroutineContextKey): CoroutineContext = webview.util.minusKey(this, key)
}

class EmptyCoroutineContext private constructor() : CoroutineContext {
    override fun get(key: CoroutineContextKey): CoroutineContextElement? = null

    override fun fold(initial: Any?, operation: BinaryFunction): Any? = initial

    override fun minusKey(key: CoroutineContextKey): CoroutineContext = this

    companion object {
        @JvmField
        val INSTANCE = EmptyCoroutineContext()
    }
}

/** A left context plus one element; only CombineContextOperation creates it, so left is never empty. */
private class CombinedContext(val left: CoroutineContext, val element: CoroutineContextElement) : CoroutineContext {
    /**
     * The element's own key is checked first. Only when it does not match does the lookup go on
     * into left.
     */
    override fun get(key: CoroutineContextKey): CoroutineContextElement? = element[key] ?: left[key]

    /**
     * Left is folded first, so operation sees the elements in the order they were added.
     */
    override fun fold(initial: Any?, operation: BinaryFunction): Any? = operation(left.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContextKey): CoroutineContext {
        // Keys are unique along the chain, so dropping this element leaves left exactly as it is.
        if (element[key] != null) return left
        val remainder = left.minusKey(key)
        return when {
            // Nothing was removed, so the same instance comes back and callers can compare with
            // ===.
            remainder === left -> this
            // A lone element needs no wrapper, which also keeps left from ever being empty.
            remainder === EmptyCoroutineContext.INSTANCE -> element
            else -> CombinedContext(remainder, element)
        }
    }
}

/**
 * The step that plusContext folds with. The accumulated context loses the element's key first, so
 * an element of the right side replaces the left side's element of the same key.
 */
class CombineContextOperation private constructor() : BinaryFunction {
    override fun invoke(accumulated: Any?, element: Any?): Any? {
        element as CoroutineContextElement
        val remainder = (accumulated as CoroutineContext).minusKey(element.key)
        // Example: adding interceptor B to a context of A plus interceptor C removes C, giving A
        // plus B.
        return if (remainder === EmptyCoroutineContext.INSTANCE) element else CombinedContext(remainder, element)
    }

    companion object {
        @JvmField
        val INSTANCE = CombineContextOperation()
    }
}

interface Continuation

interface ContinuationInterceptor : CoroutineContextElement

/** The key that every interceptor sits under, so a context holds at most one. */
class ContinuationInterceptorKey private constructor() : CoroutineContextKey {
    companion object {
        @JvmField
        val INSTANCE = ContinuationInterceptorKey()
    }
}
