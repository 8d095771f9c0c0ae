package com.altatix.client.response

/** A definition at the 0-based [line] of [path]; [external] when it lies in an outside dependency. */
data class NavigationTarget(val path: String, val line: Int, val external: Boolean, val label: String)
