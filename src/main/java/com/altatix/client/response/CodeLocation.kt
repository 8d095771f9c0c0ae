package com.altatix.client.response

/** A location a read tool reports. */
data class CodeLocation(
    val label: String?,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)
