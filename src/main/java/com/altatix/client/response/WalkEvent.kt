package com.altatix.client.response

/** One event of a walkthrough: error, done, status, context, meta, explanation or result. */
data class WalkEvent(
    val type: String,
    val message: String? = null,
    val error: ErrorResponse? = null,
    val contexts: List<WalkContext> = emptyList(),
    val title: String? = null,
    val summary: String? = null,
    val phases: List<WalkPhase> = emptyList(),
    val explanation: StepExplanation? = null,
    val result: String? = null,
)
