package com.altatix.walkthrough.eval

/** A call entered during evaluation: its symbol, label, inputs and result. */
data class Entered(
    val symbolId: String,
    val label: String,
    val inputs: List<Pair<String, String>>,
    val result: String,
)
