package com.altatix.client.request

/** Go to Definition at a 0-based [line] and [column] of [path], whose text is [source]. */
data class NavigationRequest(
    val path: String,
    val source: String,
    val line: Int,
    val column: Int,
)
