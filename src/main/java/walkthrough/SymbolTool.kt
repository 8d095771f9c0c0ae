/*
 * Answers the model's describe_class call by matching the requested name against the class nodes
 * of the client's graph. For up to MAX_CLASSES matches it reports the span, the member functions
 * and the first lines of code. Each match becomes a block of the reply text, and the summary and
 * locations go back as structured outputs.
 */
package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** `describe_class`: where a class (object, struct, type) stands, its functions and the start of its code. */
class SymbolTool(private val client: WalkClient) : Tool {
    override val name = "describe_class"
    override val title = "Looking up a type"
    override val description = "Describe a class, object or struct of the project by name: its file, its functions and its first lines."
    override val effect = ToolEffect.READ
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The class name, such as `Cart`, or its id (`path:line`).")
        .required("name")
        .build()

    override suspend fun execute(call: ToolCall): ToolResult {
        val wanted = Json.mapper.readValue(call.arguments, ClassArgs::class.java).name.trim()
        val nodes = client.graph().nodes
        // Matches a label after stripping any qualifier ("shop.Cart" → "Cart"), or an exact id; a
        // qualified name therefore matches every class labelled Cart.
        val classes = nodes.filter { it.kind == "class" && (it.label == wanted.substringAfterLast('.') || it.id == wanted) }
            .ifEmpty { throw ToolException("No class named $wanted is in the project; it may come from a library.") }
            .take(MAX_CLASSES)
        val text = classes.joinToString("\n\n") { type ->
            val members = nodes.filter { it.kind == "function" && it.owner == type.label && it.file == type.file }
            // At most HEAD_LINES lines: a class spanning 10..100 shows 10..49, and a shorter class
            // shows all of itself.
            val head = client.readSpan(type.file, type.startLine, minOf(type.endLine, type.startLine + HEAD_LINES - 1))
            buildString {
                appendLine("${type.label} · ${type.file}:${type.startLine}-${type.endLine}")
                if (members.isNotEmpty()) appendLine("Functions: " + members.joinToString { "${it.label} (line ${it.startLine}, id ${it.id})" })
                // No code block when the span cannot be read.
                if (head != null) append(numberLines(head.text, head.startLine))
            }
        }
        return ToolResult(
            ToolStatus.SUCCESS,
            text,
            listOf(
                ToolResult.Output("summary", classes.joinToString { "${it.label} in ${it.file}" }),
                ToolResult.Output("locations", classes.map { CodeLocation(it.label, it.file, it.startLine, it.endLine) }),
            ),
        )
    }

    private class ClassArgs(val name: String = "")

    private companion object {
        const val MAX_CLASSES = 3
        const val HEAD_LINES = 40
    }
}
