package com.altatix.ai.agent

/** How a tool call went. */
enum class ToolStatus { SUCCESS, FAILED }
