package com.altatix.client.response

/** One use of a followed value; [onward] follows it into the function it reaches. */
data class JourneyUse(
    val line: Int,
    val kind: String,
    val text: String,
    val note: String = "",
    val onward: ValueJourney? = null,
    val onUnresolvedCall: Boolean = false,
)
