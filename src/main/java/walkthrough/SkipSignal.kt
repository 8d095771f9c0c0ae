package walkthrough

/** A shared exception without message or cause. Carries no stack trace. */
object SkipSignal : RuntimeException(null, null, false, false) {
    /**
     * Deserializing yields this single instance, not a copy.
     */
    private fun readResolve(): Any = SkipSignal
}

typealias ContinueSignal = SkipSignal
