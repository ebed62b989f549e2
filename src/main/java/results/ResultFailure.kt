package results

/** A failed result: the value a callback gets in place of its result when the operation threw. */
class ResultFailure(val exception: Throwable)
