package com.altatix.client.request

import com.altatix.client.response.NamedValue

/** A local evaluation of [symbolId] on given inputs and assumed values; [revision] is echoed back. */
data class WalkEvalRequest(
    val symbolId: String,
    val revision: Long = 0,
    val inputs: List<NamedValue> = emptyList(),
    val assumptions: List<NamedValue> = emptyList(),
)
