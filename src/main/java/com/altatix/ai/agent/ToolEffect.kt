package com.altatix.ai.agent

/** What a tool does to the world: only reads, or acts on the session's result. */
enum class ToolEffect { READ, ACT }
