package com.altatix.client.response

/** How an evaluation ended: returned, threw, ended or stopped. */
data class EvalOutcome(
    val kind: String,
    val value: String? = null,
    val endLine: Int? = null,
    val why: String? = null,
    val needs: String? = null,
    val askable: Boolean = false,
)
