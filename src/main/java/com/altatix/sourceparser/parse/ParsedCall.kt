package com.altatix.sourceparser.parse

/**
 * A call written in a function. [callerId] is the id of the narrowest callable around it (the
 * enclosing class or the file's path when none); [held] is true when that callable holds it.
 * [nameLine] is 1-based, [nameColumn] 0-based in characters (-1 when the name has no position).
 * [receiverType] is the receiver's type where the code states it (a declared type or a
 * construction); [storedIn] is the variable the caller stores the result in.
 */
data class ParsedCall(
    val name: String,
    val line: Int,
    val nameLine: Int,
    val nameColumn: Int,
    val arguments: String,
    val receiver: String?,
    val receiverType: String?,
    val held: Boolean,
    val constructs: Boolean,
    val callerId: String,
    val storedIn: String? = null,
)
