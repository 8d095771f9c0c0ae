package com.altatix.client.response

/** A project function a step entered, with its inputs and result. */
data class EvalEnter(
    val symbolId: String,
    val label: String,
    val inputs: List<NamedValue>,
    val result: String,
)
