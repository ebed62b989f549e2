/*
 * Checks dispatchLifecycleEvent, which invokes an observer's methods, found by reflection, for one
 * lifecycle event. Observer logs each call with a tag and its arguments, so a single list
 * comparison checks both the call order and what each method received, and the mock owner serves
 * only as an identity to match.
 */
package webview.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleDispatchTest {
    class Observer {
        /**
         * Each entry is the method's tag followed by the arguments it got, kept in call order.
         */
        val calls = mutableListOf<List<Any?>>()

        fun none() {
            calls += listOf("none")
        }

        fun owner(owner: LifecycleOwner) {
            calls += listOf("owner", owner)
        }

        fun ownerAndEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
            calls += listOf("ownerAndEvent", owner, event)
        }

        fun fails(): Unit = throw IllegalStateException("observer failed")
    }

    private val owner = mock(LifecycleOwner::class.java)

    private fun method(name: String, vararg parameterTypes: Class<*>) = Observer::class.java.getMethod(name, *parameterTypes)

    @Test
    fun callsEveryMethodLastFirstWithWhatItTakes() {
        val observer = Observer()
        val methods = listOf(
            method("none"),
            method("owner", LifecycleOwner::class.java),
            method("ownerAndEvent", LifecycleOwner::class.java, Lifecycle.Event::class.java)
        )
        dispatchLifecycleEvent(methods, owner, Lifecycle.Event.ON_START, observer)
        // The methods are listed first to last but run in reverse, and each gets only as many
        // leading arguments, owner then event, as it declares.
        assertEquals(
            listOf(listOf("ownerAndEvent", owner, Lifecycle.Event.ON_START), listOf("owner", owner), listOf("none")),
            observer.calls
        )
    }

    @Test
    fun aThrowingMethodFailsWithItsExceptionAsCause() {
        val error = assertThrows(RuntimeException::class.java) {
            dispatchLifecycleEvent(listOf(method("fails")), owner, Lifecycle.Event.ON_STOP, Observer())
        }
        assertEquals("Failed to call observer method", error.message)
        // The cause is exactly the observer's IllegalStateException, not a reflection wrapper
        // around it.
        assertSame(IllegalStateException::class.java, error.cause?.javaClass)
    }
}
