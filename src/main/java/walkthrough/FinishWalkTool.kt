package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import com.altatix.walkthrough.trace.ExplainDraft
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** Ends the walkthrough, handing the model's closing sentence to the draft. */
class FinishWalkTool(private val draft: ExplainDraft) : Tool {
    override val name: String = "finish_walk"
    override val title: String = "Finishing the walkthrough"
    override val description: String = "End once every line is explained."
    override val effect: ToolEffect = ToolEffect.ACT
    /**
     * A call to this tool ends the walk, so the description allows it only once every line is
     * explained.
     */
    override val isTerminal: Boolean = true

    /**
     * "result" is required, so the model must send an empty string rather than leave it out.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "result",
            "One sentence on what the ending given in the brief means for the caller. Empty when the brief gives no ending."
        )
        .required("result").build()

    private class FinishArguments(
        /** One sentence on what the ending given in the brief means for the caller. Empty when the brief gives no ending. */
        val result: String = ""
    )

    /**
     * The model's sentence goes to the draft as sent; an empty one means the brief gave no ending.
     */
    override suspend fun execute(call: ToolCall): ToolResult =
        ToolResult.of(draft.finishWalk(Json.mapper.readValue(call.arguments, FinishArguments::class.java).result))
}
