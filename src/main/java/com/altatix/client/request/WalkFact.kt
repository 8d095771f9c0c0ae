package com.altatix.client.request

import com.altatix.client.response.NamedValue

/** One step of a walk as the caller saw it; [arm] is the way a branch went, blank if none. */
data class WalkFact(
    val line: Int,
    val endLine: Int = line,
    val kind: String = "statement",
    val status: String = "ran",
    val arm: String = "",
    val values: List<NamedValue> = emptyList(),
)
