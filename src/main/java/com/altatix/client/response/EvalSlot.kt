package com.altatix.client.response

/** An input path the function reads, with its declared type and the line it is first read. */
data class EvalSlot(val path: String, val type: String, val line: Int)
