package walkthrough

import com.altatix.ai.session.SessionBudget
import com.altatix.client.response.WalkContext
import com.altatix.walkthrough.trace.ExplainDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the walkthrough agent, which fills an [ExplainDraft] through its own tools.
 * onText hears which tool is running, onContext receives what the read-only tools
 * found, and cancelled is polled every 250 ms to stop the run.
 */
class WalkthroughRunner(private val client: ModelClient, private val tools: List<Tool>) {

    // Tools whose results are forwarded to onContext.
    private val readOnlyTools = setOf("read_code", "describe_class")

    suspend fun run(
        basePrompt: String,
        request: String,
        draft: ExplainDraft,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
        onContext: (WalkContext) -> Unit,
    ) {
        val shown = listOf(OverviewTool(draft), ExplainLinesTool(draft), FinishWalkTool(draft))
        val title = shown.associate { it.name to it.title }
        val agent = AgentFactory.create("walkthrough", client) {
            configureAgent(basePrompt, tools, shown, onText, onContext, it)
        }
        coroutineScope {
            // Only steps of the walk's own tools produce text here, labelled with their title. The
            // other tools report themselves through ObservingTool.
            val run = async { agent.run(request, progress = { WalkPrompts.progressHint(draft) }, onStep = { s -> if (s.kind == "tool") title[s.tool]?.let { onText("$it\u2026") } }, onReply = {}) }
            val watcher = launch {
                while (true) {
                    if (cancelled()) {
                        run.cancel()
                        break
                    }
                    // A stop request takes effect up to 250 ms after cancelled turns true.
                    delay(250)
                }
            }
            try {
                // Failures come back in the result rather than as exceptions, so they are rethrown
                // here. Awaiting a cancelled run throws CancellationException.
                run.await().failure?.let { throw it }
            } catch (e: CancellationException) {
                // Only a stop requested through cancelled ends the walk quietly.
                if (!run.isCancelled || !cancelled()) throw e
            } finally {
                // The watcher loops until cancelled, so coroutineScope would never return if it
                // were left running.
                watcher.cancel()
            }
        }
    }

    /**
     * Appends the shared rules to the base prompt, wraps every tool so its calls are
     * reported, forwarding results only from the read-only ones, then adds the walk's
     * own tools and [budget].
     */
    private fun configureAgent(basePrompt: String, tools: List<Tool>, extraTools: List<Tool>, onText: (String) -> Unit, onContext: (WalkContext) -> Unit, builder: PromptBuilder) {
        builder.appendText(
            basePrompt + "\n\nText you write is not shown to the reader: only write_overview, explain_lines and finish_walk reach them, and finish_walk ends the walk. " +
                "A reply cut off at the output limit runs none of its tool calls, so more than about thirty lines are explained over several replies.",
        )
        builder.addTools(
            tools.map { tool ->
                ObservingTool(tool, onSummary = onText, onLocation = onContext.takeIf { tool.name in readOnlyTools })
            },
        )
        // The walk's own tools are added unwrapped and are not observed.
        builder.addTools(extraTools)
        builder.setBudget(budget)
    }

    private companion object {
        // Limits shared by every walk session.
        val budget = SessionBudget(60, 12, 900_000L)
    }
}
