/*
 * The activity diagram of one function's lines in a file: nodes joined by edges, an availability
 * flag and warnings.
 */
package com.altatix.client.response

data class ActivityDiagram(
    val functionNodeId: String,
    val title: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val available: Boolean,
    val nodes: List<ActivityNode> = emptyList(),
    val edges: List<ActivityEdge> = emptyList(),
    val warnings: List<String> = emptyList(),
)
