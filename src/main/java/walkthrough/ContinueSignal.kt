package walkthrough

/** A shared exception without message or cause. Carries no stack trace. */
object ContinueSignal : RuntimeException(null, null, false, false) {
    /**
     * Deserializing yields this single instance, not a copy.
     */
    private fun readResolve(): Any = ContinueSignal
}
