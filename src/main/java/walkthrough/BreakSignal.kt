package walkthrough

/**
 * A shared [RuntimeException] without message or cause, with suppression and stack traces
 * disabled, so it can be thrown without allocating a new instance each time.
 */
internal object BreakSignal : RuntimeException(null, null, false, false)
