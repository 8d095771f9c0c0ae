package walkthrough

/** One caller of a function, and the variable it stores the result in, when it does. */
data class ReferenceSite(val callerId: String, val caller: String, val storedIn: String?)
