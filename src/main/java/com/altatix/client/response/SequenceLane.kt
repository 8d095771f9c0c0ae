package com.altatix.client.response

/** A lane: the entry, a project class (code) or an outside one (external, [group] "library"). */
data class SequenceLane(
    val id: String,
    val label: String,
    val kind: String,
    val filePath: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val group: String? = null,
)
