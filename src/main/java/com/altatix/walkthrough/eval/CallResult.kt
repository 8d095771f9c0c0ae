package com.altatix.walkthrough.eval

/** Result of a call: its value, the call it entered if any, and what it threw, if anything. */
data class CallResult(
    val value: Value,
    val entered: Entered?,
    val thrown: Value? = null,
)
