package com.altatix.ai.agent

/**
 * What a tool call gives back: [summary] is the text the model gets as the tool's answer, [outputs]
 * what the caller may show ("summary": a short String, "locations": a List of CodeLocation).
 */
data class ToolResult(
    val status: ToolStatus,
    val summary: String,
    val outputs: List<Output> = emptyList(),
) {
    /** One named output of a tool call. */
    data class Output(val kind: String, val value: Any?)

    companion object {
        fun of(text: String) = ToolResult(ToolStatus.SUCCESS, text)
    }
}
