package com.altatix.client.response

/** The result of a local evaluation; [ok] is false when the language or body is not supported. */
data class WalkEvaluation(
    val revision: Long = 0,
    val symbolId: String,
    val file: String,
    val language: String,
    val ok: Boolean,
    val evaluator: String,
    val notes: List<String> = emptyList(),
    val slots: List<EvalSlot> = emptyList(),
    val steps: List<EvalStep> = emptyList(),
    val outcome: EvalOutcome? = null,
)
