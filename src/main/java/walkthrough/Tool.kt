package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool the agent offers the model; [schema] describes its arguments. */
interface Tool {
    val name: String
    val title: String
    val description: String
    val effect: ToolEffect
    val schema: JsonObjectSchema

    /** A terminal tool ends the session once it has run. */
    val isTerminal: Boolean get() = false

    /** Runs the call; a [ToolException] is answered to the model as the tool's result. */
    suspend fun execute(call: ToolCall): ToolResult
}
