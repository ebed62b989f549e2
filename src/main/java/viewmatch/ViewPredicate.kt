/*
 * A one-method test on a view; as a fun interface, a lambda can stand for it.
 */
package viewmatch

import android.view.View

fun interface ViewPredicate {
    fun matches(view: View): Boolean
}
