package reflection

import java.lang.reflect.Method

object SuppressedMethodHolder {
    /** Looked up once by reflection, because old runtimes lack Throwable.addSuppressed. */
    val addSuppressedMethod: Method? = try {
        // Found or not, the lookup runs once, when the holder first loads.
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: Exception) {
        null
    }
}
