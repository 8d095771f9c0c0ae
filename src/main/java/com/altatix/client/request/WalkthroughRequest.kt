package com.altatix.client.request

import com.altatix.client.response.NamedValue

/** An AI walkthrough of one walk of [symbolId]: its steps, inputs and result. */
data class WalkthroughRequest(
    val symbolId: String,
    val steps: List<WalkFact> = emptyList(),
    val inputs: List<NamedValue> = emptyList(),
    val result: String = "",
)
