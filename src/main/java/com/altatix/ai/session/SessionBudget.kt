package com.altatix.ai.session

/**
 * Limits of one agent session: at most [maxToolCalls] tool calls, [maxReplies] model replies and
 * [maxTokens] tokens over all replies.
 */
data class SessionBudget(val maxToolCalls: Int, val maxReplies: Int, val maxTokens: Long)
