package com.altatix.client.response

/** A parameter and its declared type, blank when none is written. */
data class WalkParameter(val name: String, val type: String = "")
