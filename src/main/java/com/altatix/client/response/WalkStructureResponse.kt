package com.altatix.client.response

/** A function's file, language, lines, parameters and top-level blocks. */
data class WalkStructureResponse(
    val symbolId: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val parameters: List<WalkParameter> = emptyList(),
    val blocks: List<WalkBlock> = emptyList(),
)
