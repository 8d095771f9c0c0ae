package walkthrough

/**
 * Like ReturnSignal, it records no message, cause or stack trace.
 */
class ParseAbort(val reason: String, val needs: String?, val line: Int) : RuntimeException(null, null, false, false)
