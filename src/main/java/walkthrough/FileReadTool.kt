/*
 * Serves the `read_code` tool. It reads either a whole indexed symbol, found by id or name, or a
 * line range of a file, and in both cases at most MAX_LINES lines. The path is checked against the
 * workspace root when the client has one, and the read is reported to the coroutine's FolderReads
 * listener. The answer carries the numbered text, a `file:start-end` summary and a CodeLocation.
 * findSymbol tries an exact id first, then `Owner.name`, then a bare name.
 */
package walkthrough

import com.altatix.ai.FolderRead
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.fasterxml.jackson.annotation.JsonProperty
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** `read_code`: the code of a function or class of the index, or lines of a workspace file. */
class FileReadTool(private val client: WalkClient) : Tool {
    override val name = "read_code"
    override val title = "Reading code"
    override val description =
        "Read the code of a function or class (symbol_id: an id as `path:line`, or a name such as `Cart.total`), or lines of a file (file, start_line, end_line)."
    override val effect = ToolEffect.READ
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The function or class: its id (`path:line`) or its name.")
        .addStringProperty("file", "A file of the workspace, relative to its root, when no symbol_id is given.")
        .addIntegerProperty("start_line", "First line of the file to read.")
        .addIntegerProperty("end_line", "Last line of the file to read.")
        .build()

    override suspend fun execute(call: ToolCall): ToolResult {
        val args = Json.mapper.readValue(call.arguments, ReadArgs::class.java)
        // A blank symbol_id falls through to the file arguments. A non-blank one that finds
        // nothing fails at once rather than reading a file.
        val node = args.symbolId.takeIf { it.isNotBlank() }?.let { client.findSymbol(it) ?: throw unknownSymbol(it) }
        val file = node?.file ?: args.file.trim().takeIf { it.isNotEmpty() }
            ?: throw ToolException("Give symbol_id, or file with start_line and end_line.")
        val root = client.rootPath()?.toAbsolutePath()?.normalize()
        // When the client gives no root, the path is used without this containment check.
        if (root != null && !root.resolve(file).normalize().startsWith(root)) throw ToolException("$file is not in the workspace.")
        val start = node?.startLine ?: args.startLine.coerceAtLeast(1)
        val end = minOf(node?.endLine ?: args.endLine.takeIf { it >= start } ?: (start + MAX_LINES - 1), start + MAX_LINES - 1)
        // An exception or a null span from readSpan both become this one refusal.
        val span = runCatching { client.readSpan(file, start, end) }.getOrNull()
            ?: throw ToolException("$file has no lines $start-$end. Use list_files to find the file.")
        FolderReads.report(FolderRead("file", file))
        val location = CodeLocation(node?.let { "${it.owner}.${it.label}" }, file, span.startLine, span.endLine)
        val cut = if (span.endLine < (node?.endLine ?: end)) "\n(Cut at line ${span.endLine}; read on with file and start_line.)" else ""
        return ToolResult(
            ToolStatus.SUCCESS,
            "$file\n${numberLines(span.text, span.startLine)}$cut",
            listOf(ToolResult.Output("summary", "$file:${span.startLine}-${span.endLine}"), ToolResult.Output("locations", listOf(location))),
        )
    }

    /**
     * The default end_line of 0 is below any start, so the window falls back to MAX_LINES lines
     * from start_line.
     */
    private class ReadArgs(
        @JsonProperty("symbol_id") val symbolId: String = "",
        val file: String = "",
        @JsonProperty("start_line") val startLine: Int = 1,
        @JsonProperty("end_line") val endLine: Int = 0,
    )

    private companion object {
        const val MAX_LINES = 200
    }
}

/** A node of the index by id, `Owner.name` or bare name; the first one when several share the name. */
internal fun WalkClient.findSymbol(text: String): FlowNode? {
    val wanted = text.trim().removeSuffix("()")
    nodeById(wanted)?.let { return it }
    val nodes = graph().nodes
    // Both tests are exact string matches, and the graph's node order decides among equal names.
    // `Cart.total()` loses its `()` and is compared with each node's `owner.label`.
    return if ('.' in wanted) nodes.firstOrNull { "${it.owner}.${it.label}" == wanted } else nodes.firstOrNull { it.label == wanted }
}

internal fun unknownSymbol(text: String) =
    ToolException("Nothing in the index is named $text. Give an id from the brief, or an exact name.")
