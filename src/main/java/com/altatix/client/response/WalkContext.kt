package com.altatix.client.response

/** A code location the walkthrough cites. */
data class WalkContext(
    val label: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val note: String,
)
