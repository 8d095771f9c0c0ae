/*
 * Answers the model's find_references call. It reads the wanted symbol from the call's JSON
 * arguments and looks it up through the WalkClient. It then walks the incoming call edges of that
 * node, reading each call's source line and the variable the result is stored in. The reply has
 * one line per call site, and the count and locations also go back as structured outputs.
 */
package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.fasterxml.jackson.annotation.JsonProperty
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** `find_references`: the places in the project that call a function, with the line of each call. */
class SearchTool(private val client: WalkClient) : Tool {
    override val name = "find_references"
    override val title = "Finding callers"
    override val description = "List the calls of a function across the project: caller, file, line and the line's code."
    override val effect = ToolEffect.READ
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The function: its id (`path:line`) or its name.")
        .required("symbol_id")
        .build()

    override suspend fun execute(call: ToolCall): ToolResult {
        val wanted = Json.mapper.readValue(call.arguments, SearchArgs::class.java).symbolId
        val node = client.findSymbol(wanted) ?: throw unknownSymbol(wanted)
        // associate keeps one entry per caller, so when a caller calls the function more than
        // once, the last site's storedIn is shown on every one of its lines.
        val stored = client.referencesOf(node.id)?.sites.orEmpty().associate { it.callerId to it.storedIn }
        // Incoming edges (outgoing = false) of this node are its callers.
        val edges = client.edgesOf(node.id, false).filter { it.type == "call" }
        // Only the first MAX_SITES edges are read, and an edge whose caller node is no longer
        // found is dropped.
        val found = edges.take(MAX_SITES).mapNotNull { edge ->
            val caller = client.nodeById(edge.from) ?: return@mapNotNull null
            // The call's own line, trimmed; empty when the span cannot be read.
            val code = client.readSpan(caller.file, edge.line, edge.line)?.text?.trim().orEmpty()
            val into = stored[caller.id]?.let { " (result kept in $it)" }.orEmpty()
            CodeLocation("${caller.owner}.${caller.label}", caller.file, edge.line, edge.line) to "$code$into"
        }
        val text = if (found.isEmpty()) {
            "No calls of ${node.label} were found in the project."
        } else {
            found.joinToString("\n") { (at, code) -> "${at.label} at ${at.file}:${at.startLine}  `$code`" } +
                (if (edges.size > found.size) "\n…and ${edges.size - found.size} more." else "")
        }
        return ToolResult(
            ToolStatus.SUCCESS,
            text,
            listOf(ToolResult.Output("summary", "${edges.size} calls of ${node.label}"), ToolResult.Output("locations", found.map { it.first })),
        )
    }

    private class SearchArgs(@JsonProperty("symbol_id") val symbolId: String = "")

    private companion object {
        const val MAX_SITES = 30
    }
}
