package functions

/** The two-argument function type that contexts fold with and coroutine blocks implement. */
typealias BinaryFunction = (Any?, Any?) -> Any?
