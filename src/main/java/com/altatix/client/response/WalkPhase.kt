/*
 * A titled phase of a walkthrough, with its summary and first line.
 */
package com.altatix.client.response

data class WalkPhase(val title: String, val summary: String, val firstLine: Int)
