package com.altatix.client.response

/** A call, self call, external call or return, made at [beforeLine] of [filePath]. */
data class SequenceMessage(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val detail: String,
    val filePath: String,
    val beforeLine: Int,
    val callerId: String,
    val calleeId: String?,
    val depth: Int,
    val frameIds: List<String> = emptyList(),
    val returnId: String? = null,
)
