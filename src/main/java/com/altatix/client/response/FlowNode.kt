package com.altatix.client.response

/** A function or class of the index; [id] is `path:startLine`. */
data class FlowNode(
    val id: String,
    val kind: String,
    val label: String,
    val owner: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
)
