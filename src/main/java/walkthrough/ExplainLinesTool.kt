/*
 * Exposes an "explain_lines" tool that the model calls with a list of line explanations, each made
 * of a line number, a title and a detail. The schema tells the model that shape. The execute
 * method parses the call's JSON into ExplainArguments. It passes the list to the draft's
 * explainLines and wraps the draft's answer as the tool result. This class itself checks no line
 * numbers and keeps no state between calls, so the model can call it repeatedly.
 */
package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import com.altatix.walkthrough.trace.ExplainDraft
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** Hands the model's explanations of the walked lines to the draft. */
class ExplainLinesTool(private val draft: ExplainDraft) : Tool {
    /**
     * The model calls this identifier. The title below is the human-readable label, and
     * ObservingTool prefixes its summaries with that title.
     */
    override val name: String = "explain_lines"
    override val title: String = "Explaining the lines"

    /**
     * This text goes to the model as instructions. Nothing in this class refuses lines off the
     * walk; any refusal comes back through the draft's result.
     */
    override val description: String =
        "Explain lines the walk stops on, in walk order; call again for the rest when there are many. A line the walk does not stop on is refused. Write no values: the reader sees this run's values beside each line."

    override val effect: ToolEffect = ToolEffect.ACT

    /**
     * The top-level key "lines" must match the ExplainArguments property name, because the
     * arguments are bound by that name.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "lines",
            JsonArraySchema.builder()
                .items(
                    JsonObjectSchema.builder()
                        .addIntegerProperty("line", "The source line, as numbered in the brief.")
                        .addStringProperty(
                            "title",
                            "At most ten words: what the line does for the function's job (\"Refuses an empty cart\"). No values, never the code restated."
                        )
                        .addStringProperty(
                            "detail",
                            "One to three plain sentences: why the line is needed at this point and what it hides (what a project function does, a domain word, an idiom). No values."
                        )
                        .required("line", "title", "detail").build()
                ).build()
        )
        .required("lines").build()

    /**
     * This class exists only to receive the parsed arguments inside execute.
     */
    private class ExplainArguments(
        /** The explained lines, bound from the "lines" property of the call's arguments. */
        val lines: List<ExplainDraft.Written> = emptyList()
    )

    /**
     * Arguments are parsed from their JSON text; a parse failure throws from here and the
     * draft is never called.
     */
    override suspend fun execute(call: ToolCall): ToolResult =
        ToolResult.of(draft.explainLines(Json.mapper.readValue(call.arguments, ExplainArguments::class.java).lines))
}
