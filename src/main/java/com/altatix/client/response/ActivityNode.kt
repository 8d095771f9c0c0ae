package com.altatix.client.response

/** A node of an activity diagram; [targetId]/[targetLabel] name the function called on its line. */
data class ActivityNode(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String,
    val line: Int,
    val endLine: Int,
    val targetId: String? = null,
    val targetLabel: String? = null,
)
