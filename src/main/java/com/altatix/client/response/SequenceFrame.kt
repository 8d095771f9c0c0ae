package com.altatix.client.response

/** A loop or alt frame around calls. */
data class SequenceFrame(val id: String, val kind: String, val label: String, val filePath: String, val line: Int)
