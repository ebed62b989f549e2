/*
 * Holds one integer constant and two classes that, with private constructors, exist only as their
 * companion INSTANCE.
 */
package display

object DisplayConstants {
    val DEFAULT_VALUE = 0
}

class DisplayDefaults private constructor() {
    companion object {
        @JvmField
        val INSTANCE = DisplayDefaults()
    }
}

class DisplayStateHolder private constructor() {
    companion object {
        @JvmField
        val INSTANCE = DisplayStateHolder()
    }
}
