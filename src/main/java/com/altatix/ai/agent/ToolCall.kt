package com.altatix.ai.agent

/** One tool call of a model reply; [arguments] is the JSON text of its arguments. */
data class ToolCall(val id: String, val name: String, val arguments: String)
