package com.altatix.walkthrough.trace

import com.altatix.client.response.StepExplanation
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkPhase
import walkthrough.ToolException
import walkthrough.WalkEvidence

/**
 * The draft for one reading walk: the overview and the explained lines captured
 * through the `write_overview`, `explain_lines` and `finish_walk` tools.
 *
 * The lines come back explained in whatever order the agent explores the
 * subject. Once nothing is [unexplained][unexplainedLines], the reply tells the
 * agent to call `finish_walk`.
 *
 * The guards answer the agent with a [ToolException] naming what to do next,
 * and write nothing the reader would see: no explanation for a line the walk
 * does not stop at, no explanation with an empty title, no second overview.
 *
 * @param subject the walk's lines and line range; explained lines are refused
 *   when the walk does not stop at them
 * @param emitter publishes walk events for a reader to follow as they happen
 */
class ExplainDraft(
    private val subject: WalkEvidence,
    private val emitter: (WalkEvent) -> Unit,
) {
    /**
     * Used as a set for the per-line membership check in explainLines.
     */
    private val subjectLines = subject.lines.toSet()
    /**
     * Keyed by line, so explaining a line again replaces its explanation, and the line keeps its
     * place in insertion order.
     */
    private val explanations = linkedMapOf<Int, StepExplanation>()
    private var phases: List<WalkPhase> = emptyList()
    private var started = false
    private var finished = false

    /** `true` once the agent called `finish_walk`. */
    val isFinished: Boolean get() = finished

    /** Lines in the subject still waiting for an explanation. */
    val unexplainedLines: List<Int>
        get() = subject.lines.filterNot(explanations::containsKey)

    /** `true` once anything was accepted. */
    val hasProgress: Boolean get() = started || explanations.isNotEmpty()

    /**
     * Write the overview: one short paragraph per stage. The first stage starts
     * the narration, so it is attached to the first line of the walk; the others
     * attach at their own first line, kept inside the subject's line range and not
     * before the first line of the walk.
     */
    fun writeOverview(title: String, summary: String, stages: List<WalkPhase>): String {
        // A second overview is refused, so the phases behind phaseIndex on explanations already
        // emitted never change.
        if (started) throw ToolException("The overview is written. Go on with explain_lines.")

        // When the walk has no lines, the intro falls back to the first line of the span.
        val first = subject.lines.minOrNull() ?: subject.span.startLine
        // Stages past the sixth are cut before blank titles are dropped, so blank-titled stages
        // still use up the six slots.
        phases = stages.take(MAX_STAGES)
            .filter { it.title.isNotBlank() }
            .map {
                WalkPhase(
                    title = it.title.trim().take(MAX_PHASE_TITLE),
                    summary = it.summary.trim().take(MAX_PHASE_SUMMARY),
                    firstLine = it.firstLine.coerceIn(subject.span.startLine, subject.span.endLine).coerceAtLeast(first),
                )
            }
            .sortedBy { it.firstLine }
            .distinctBy { it.firstLine }
            // the intro belongs to the top of the walk whatever the model asked for
            .mapIndexed { index, phase -> if (index == 0) phase.copy(firstLine = first) else phase }

        started = true
        emitter(
            WalkEvent(
                type = EVENT_META,
                title = title.trim().take(MAX_TITLE),
                summary = summary.trim().take(MAX_SUMMARY),
                phases = phases,
            ),
        )
        return "Overview written with ${phases.size} stages. " +
            "Now explain_lines for lines ${unexplainedLines.joinToString()}."
    }

    /**
     * Explain a batch of lines. Explained lines are dropped from
     * [unexplainedLines] no matter which order the model walks them.
     *
     * Judged line by line: explanations for lines the walk does not stop at,
     * and ones with an empty title, are left out of the walk and named in the
     * reply with the line numbers still left to explain.
     */
    fun explainLines(lines: List<Written>): String {
        if (!started) throw ToolException("Write the overview first with write_overview, then explain_lines.")
        if (finished) throw ToolException("The walk is finished.")
        if (lines.isEmpty()) throw ToolException("lines is empty.")

        val refused = ArrayList<Int>()
        lines.forEach { written ->
            if (written.line !in subjectLines || written.title.isBlank()) {
                refused += written.line
                return@forEach
            }
            val explanation = StepExplanation(
                line = written.line,
                title = written.title.trim().take(MAX_STEP_TITLE),
                explanation = written.detail.trim().take(MAX_STEP_DETAIL),
                phaseIndex = stageOf(written.line),
            )
            explanations[written.line] = explanation
            emitter(WalkEvent(type = EVENT_EXPLANATION, explanation = explanation))
        }

        return buildString {
            // Counts every accepted entry in the batch, including repeats of the same line.
            val explained = lines.size - refused.size
            append("Explained $explained line").append(if (explained == 1) "" else "s").append('.')
            if (refused.isNotEmpty()) {
                append(" Refused ${refused.joinToString()}")
                append(": the walk does not stop there, or the title is empty.")
            }
            val left = unexplainedLines
            if (left.isEmpty()) {
                append(" Every line is explained: call finish_walk.")
            } else {
                append(" Still to explain: ${left.joinToString()}.")
            }
        }
    }

    /** Finish the walk and publish the result, unless it is empty. */
    fun finishWalk(result: String): String {
        if (!started) throw ToolException("Write the overview first with write_overview.")
        finished = true
        // A result that is blank after trimming publishes nothing, but the walk still counts as
        // finished.
        result.trim().take(MAX_RESULT).takeIf { it.isNotEmpty() }
            ?.let { emitter(WalkEvent(type = EVENT_RESULT, result = it)) }
        return "Finished."
    }

    /**
     * The 1-based stage a line narrates, judged by where its stage starts;
     * 0 when no stage starts at or before the line.
     */
    private fun stageOf(line: Int): Int =
        phases.indexOfLast { it.firstLine <= line } + 1

    /**
     * One line of the walk as the agent writes it.
     *
     * Every field has a default; explanations with a blank title are named and
     * refused in [explainLines].
     *
     * @property line the line being explained
     * @property title short heading for the step
     * @property detail what this line does in context, a short paragraph
     */
    data class Written(
        val line: Int = 0,
        val title: String = "",
        val detail: String = "",
    )

    private companion object {
        /**
         * The caps count characters and apply after trimming.
         */
        const val MAX_STAGES = 6
        const val MAX_PHASE_TITLE = 60
        const val MAX_PHASE_SUMMARY = 300
        const val MAX_TITLE = 400
        const val MAX_SUMMARY = 900
        const val MAX_STEP_TITLE = 80
        const val MAX_STEP_DETAIL = 700
        const val MAX_RESULT = 600
        const val EVENT_META = "meta"
        const val EVENT_EXPLANATION = "explanation"
        const val EVENT_RESULT = "result"
    }
}
