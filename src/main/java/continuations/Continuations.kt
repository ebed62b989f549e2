package continuations

import coroutines.Continuation
import coroutines.CoroutineContext
import functions.BinaryFunction

/**
 * The context is kept exactly as given and may be null. intercepted starts unset.
 */
open class ContinuationImpl(val context: CoroutineContext?) : Continuation {
    /** The cache that Continuation.intercepted fills on its first read. */
    var intercepted: Continuation? = null
}

/** A coroutine block: called as a function, and able to create its coroutine. */
abstract class BaseContinuation : Continuation, BinaryFunction {
    abstract fun create(receiver: Any?, completion: Continuation): Continuation
}
