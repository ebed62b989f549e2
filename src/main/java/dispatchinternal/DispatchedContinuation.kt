package dispatchinternal

import coroutines.Continuation
import dispatchers.CoroutineDispatcher

/** A continuation that resumes through its dispatcher. */
class DispatchedContinuation(val dispatcher: CoroutineDispatcher, val continuation: Continuation) : Continuation
