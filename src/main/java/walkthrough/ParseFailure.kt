package walkthrough

/**
 * Like ValueException, it records no message, cause or stack trace.
 */
class ParseFailure(val source: String, val detail: String?, val position: Int) : RuntimeException(null, null, false, false) {
    val reason: String get() = source
    val needs: String? get() = detail
    val line: Int get() = position
}

typealias ParseAbort = ParseFailure
