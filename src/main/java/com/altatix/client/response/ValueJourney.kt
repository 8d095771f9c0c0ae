package com.altatix.client.response

/** Where the value [name] of [symbolId] goes. */
data class ValueJourney(
    val symbolId: String,
    val label: String,
    val file: String,
    val name: String,
    val startLine: Int,
    val uses: List<JourneyUse>,
)
