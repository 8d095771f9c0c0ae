/*
 * A titled explanation of the step at one line, with its phase's index.
 */
package com.altatix.client.response

data class StepExplanation(
    val line: Int,
    val title: String,
    val explanation: String,
    val phaseIndex: Int,
)
