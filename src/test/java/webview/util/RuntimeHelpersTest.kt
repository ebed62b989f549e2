/*
 * Exercises small runtime helpers for suppressed exceptions, collections, failure results,
 * continuation interception and coroutine contexts. Contexts are built from Element instances
 * whose Key objects compare by identity, so two elements can share or differ in key as needed. The
 * empty Dispatcher gives a context for intercepted to route through. assertSame is used wherever a
 * helper should hand back an existing object rather than a new one.
 */
package webview.util

import collections.EmptyListHolder
import continuations.BaseContinuation
import continuations.ContinuationImpl
import coroutines.Continuation
import coroutines.CoroutineContextElement
import coroutines.CoroutineContextKey
import coroutines.EmptyCoroutineContext
import dispatchers.CoroutineDispatcher
import dispatchinternal.DispatchedContinuation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeHelpersTest {
    /**
     * With no equals override, each Key instance is a distinct key, and reusing one instance is
     * how a replacement targets the same slot.
     */
    private class Key : CoroutineContextKey

    private class Element(override val key: CoroutineContextKey) : CoroutineContextElement

    private class Dispatcher : CoroutineDispatcher()

    @Test
    fun addSuppressedCompatAddsTheOtherAndSkipsItself() {
        val error = RuntimeException("outer")
        val other = IllegalStateException("inner")
        error.addSuppressedCompat(other)
        /**
         * Throwable.addSuppressed throws IllegalArgumentException when given the throwable itself,
         * so this call passes only because the helper skips self-suppression, which leaves the
         * single entry.
         */
        error.addSuppressedCompat(error)
        assertArrayEquals(arrayOf<Throwable>(other), error.suppressed)
    }

    @Test
    fun collectionHelpers() {
        assertEquals(listOf(-1, 1, 3, 17, Int.MAX_VALUE), listOf(-1, 0, 2, 12, 1 shl 30).map(::growCapacity))
        // With no arguments the shared empty instance comes back, not a new list.
        assertSame(EmptyListHolder.EMPTY, toList())
        // A null receiver still gives a one-element list that holds null.
        assertEquals(listOf(null), null.singletonListOf())
    }

    @Test
    fun failureIsThrownAndPlainValuesPass() {
        val error = IllegalStateException("failed")
        // The failure rethrows the very instance it was made from, and any other value, such as a
        // plain string, returns Unit.
        assertSame(error, assertThrows(IllegalStateException::class.java) { error.createFailure().throwIfFailure() })
        assertEquals(Unit, "value".throwIfFailure())
    }

    @Test
    fun interceptedWrapsOnceThroughTheDispatcher() {
        val dispatcher = Dispatcher()
        val continuation: Continuation = ContinuationImpl(dispatcher)
        val intercepted = continuation.intercepted as DispatchedContinuation
        assertSame(dispatcher, intercepted.dispatcher)
        assertSame(continuation, intercepted.continuation)
        // A second read returns the same wrapper, so each continuation is wrapped once.
        assertSame(intercepted, continuation.intercepted)

        val undispatched: Continuation = ContinuationImpl(EmptyCoroutineContext.INSTANCE)
        // With no dispatcher in the context there is nothing to wrap with, so the continuation
        // itself comes back.
        assertSame(undispatched, undispatched.intercepted)
    }

    @Test
    fun contextsCombineByKey() {
        val first = Element(Key())
        val second = Element(Key())
        val both = combineContexts(first, second)
        assertSame(first, both[first.key])
        assertSame(second, both[second.key])

        val replacement = Element(first.key)
        val replaced = plusContext(both, replacement)
        // Adding an element whose key is already present replaces it and keeps the other, and
        // adding the empty context returns the original object.
        assertSame(replacement, replaced[first.key])
        assertSame(second, replaced[second.key])
        assertSame(both, plusContext(both, EmptyCoroutineContext.INSTANCE))
    }

    @Test
    fun loneElementAnswersOnlyForItsKey() {
        val element = Element(Key())
        val otherKey = Key()
        assertSame(element, elementForKey(element, element.key))
        assertNull(elementForKey(element, otherKey))
        // Removing an element's own key leaves the shared empty context, and removing any other
        // key returns the element unchanged.
        assertSame(EmptyCoroutineContext.INSTANCE, minusKey(element, element.key))
        assertSame(element, minusKey(element, otherKey))
    }

    @Test
    fun createCoroutineCreatesThroughTheBlock() {
        val completion = ContinuationImpl(null)
        val created = ContinuationImpl(null)
        val block = mock(BaseContinuation::class.java)
        `when`(block.create("receiver", completion)).thenReturn(created)
        // The mock answers only for exactly these arguments, so getting the same object back shows
        // that createCoroutine passes receiver and completion to block.create and returns its
        // result as is.
        assertSame(created, createCoroutine("receiver", completion, block))
    }
}
