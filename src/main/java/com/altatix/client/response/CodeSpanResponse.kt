package com.altatix.client.response

/** Lines [startLine]..[endLine] of a file; [truncated] when the asked span went on past them. */
data class CodeSpanResponse(
    val text: String,
    val startLine: Int,
    val endLine: Int,
    val truncated: Boolean = false,
    val language: String = "",
)
