package com.altatix.client.response

/** A statement of a body: branch, loop, assign, call, return, throw or statement. */
data class WalkBlock(val line: Int, val endLine: Int, val kind: String, val title: String)
