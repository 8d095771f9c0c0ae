package com.altatix.client.response

/** A place to start reading: a function nothing calls that calls something. */
data class FlowEntry(
    val flowId: String,
    val label: String,
    val filePath: String,
    val startLine: Int,
    val reach: Int,
    val reason: String,
)
