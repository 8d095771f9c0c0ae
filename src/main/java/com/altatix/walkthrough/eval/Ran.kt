package com.altatix.walkthrough.eval

/** One executed line, spanning [line] to [endLine]; [text] is the source text. */
data class Ran(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val text: String,
    val status: String,
    val values: List<Pair<String, String>> = emptyList(),
    val note: String = "",
    val enter: Entered? = null,
)
