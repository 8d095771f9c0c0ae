package com.altatix.client.response

/** The answer to Go to Definition: [status] is "resolved" when [targets] holds a definition. */
data class NavigationResponse(val status: String, val targets: List<NavigationTarget> = emptyList())
