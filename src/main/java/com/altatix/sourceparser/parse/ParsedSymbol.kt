package com.altatix.sourceparser.parse

/**
 * A class or callable declared in a file. [id] is `<path>:<startLine>`, [owner] the enclosing
 * class, object, struct, impl or extension type (for a top-level function the file name without
 * extension), [kind] `class` or `function`.
 */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val kind: String,
    val callable: Boolean,
    val startLine: Int,
    val endLine: Int,
    val owner: String,
)
