/*
 * Puts every dispatcher under the shared interceptor key, so contexts treat it as their one
 * interceptor.
 */
package dispatchers

import coroutines.ContinuationInterceptor
import coroutines.ContinuationInterceptorKey
import coroutines.CoroutineContextKey

abstract class CoroutineDispatcher : ContinuationInterceptor {
    override val key: CoroutineContextKey
        get() = ContinuationInterceptorKey.INSTANCE
}
