/*
 * A sequence diagram from one entry function: lanes, messages, frames, notes, and a count of
 * hidden items.
 */
package com.altatix.client.response

data class SequenceDiagram(
    val entryFunctionId: String,
    val entryLabel: String,
    val lanes: List<SequenceLane> = emptyList(),
    val messages: List<SequenceMessage> = emptyList(),
    val frames: List<SequenceFrame> = emptyList(),
    val hiddenItems: Int = 0,
    val notes: List<String> = emptyList(),
)
