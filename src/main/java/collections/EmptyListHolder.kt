package collections

/**
 * emptyList() gives a read-only list, so no caller can change the shared one for the others.
 */
object EmptyListHolder {
    /** Shared by every empty toList() so that no call allocates an empty list of its own. */
    val EMPTY: List<Any?> = emptyList()
}
