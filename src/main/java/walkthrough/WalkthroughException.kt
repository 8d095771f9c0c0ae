package walkthrough

/** A failure whose [message] is written for users; [code] names it for the caller. */
class WalkthroughException(val code: String, override val message: String) : Exception(message)
