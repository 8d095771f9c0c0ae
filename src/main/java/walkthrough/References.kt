package walkthrough

/** The places that call a function. */
data class References(val sites: List<ReferenceSite>)
