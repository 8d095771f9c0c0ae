package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionBudget
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import kotlin.coroutines.cancellation.CancellationException

/**
 * A model that works through tools: each reply's tool calls run in order and their answers go back
 * to the model, until a terminal tool ran, progress has nothing left to ask, or the budget is spent.
 */
class Agent internal constructor(
    private val name: String,
    private val client: ModelClient,
    private val system: String,
    private val tools: List<Tool>,
    private val budget: SessionBudget,
) {
    /** One thing the agent did: a model "reply", or a "tool" call naming [tool]. */
    data class Step(val kind: String, val tool: String? = null)

    /** How a run ended; [failure] holds what went wrong instead of throwing it. */
    data class Result(val failure: Throwable? = null)

    private val byName = tools.associateBy { it.name }
    private val specifications = tools.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.schema).build()
    }

    suspend fun run(
        request: String,
        progress: () -> String?,
        onStep: (Step) -> Unit,
        onReply: (String) -> Unit,
    ): Result {
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(request))
        var replies = 0
        var calls = 0
        var tokens = 0L
        try {
            while (replies < budget.maxReplies && tokens < budget.maxTokens && calls < budget.maxToolCalls) {
                val response = client.chat(
                    name,
                    ChatRequest.builder().messages(messages).toolSpecifications(specifications).build(),
                    onReply,
                )
                replies++
                tokens += response.tokenUsage()?.totalTokenCount() ?: 0
                onStep(Step("reply"))
                val reply = response.aiMessage()
                val cut = response.finishReason() == FinishReason.LENGTH
                if (cut || !reply.hasToolExecutionRequests()) {
                    // A reply cut off at the output limit runs none of its calls: only its text is kept.
                    reply.text()?.takeIf { it.isNotBlank() }?.let { messages += AiMessage.from(it) }
                    val nudge = progress() ?: return Result()
                    messages += UserMessage.from(
                        if (cut) "Your last reply was cut off at the output limit, so none of its tool calls ran. $nudge" else nudge,
                    )
                    continue
                }
                messages += reply
                for (request in reply.toolExecutionRequests()) {
                    val tool = byName[request.name()]
                    calls++
                    var refused = false
                    val answer = if (tool == null) {
                        "There is no tool named ${request.name()}."
                    } else {
                        onStep(Step("tool", tool.name))
                        try {
                            tool.execute(ToolCall(request.id().orEmpty(), request.name(), request.arguments().orEmpty())).summary
                        } catch (e: ToolException) {
                            refused = true
                            e.message.orEmpty()
                        }
                    }
                    messages += ToolExecutionResultMessage.from(request, answer)
                    if (tool?.isTerminal == true && !refused) return Result()
                }
                if (progress() == null) return Result()
            }
            return Result()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result(e)
        }
    }
}
