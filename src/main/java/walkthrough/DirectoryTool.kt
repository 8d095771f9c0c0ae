/*
 * Lists the regular files under one folder of the workspace for a model's tool call. The folder
 * argument is resolved against the client's root and must stay inside it. The walk drops any file
 * with a path part named in SKIPPED and sorts the root-relative paths. It then reports the read to
 * the calling coroutine's FolderReads listener and answers with at most MAX_FILES paths, plus a
 * summary that counts them all.
 */
package walkthrough

import com.altatix.ai.FolderRead
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** `list_files`: the files under a folder of the workspace. */
class DirectoryTool(private val client: WalkClient) : Tool {
    override val name = "list_files"
    override val title = "Listing files"
    override val description = "List the files under a folder of the workspace, as paths relative to its root."
    override val effect = ToolEffect.READ
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("folder", "The folder, relative to the workspace root; empty for the root.")
        .build()

    override suspend fun execute(call: ToolCall): ToolResult {
        val folder = Json.mapper.readValue(call.arguments, FolderArgs::class.java).folder.trim()
        val root = client.rootPath()?.toAbsolutePath()?.normalize() ?: throw ToolException("The workspace has no folder to list.")
        val dir = root.resolve(folder).normalize()
        // Normalizing before the prefix test keeps `..` from leaving the root. For example,
        // `../other` resolves outside it and is refused, just like a path that exists but is not a
        // directory.
        if (!dir.startsWith(root) || !dir.isDirectory()) throw ToolException("$folder is not a folder of the workspace.")
        // The stream is closed by `use`. Path parts are tested relative to the root, so every file
        // under a folder such as `app/build/` is dropped, and asking for `build` itself gives no
        // files.
        val files = Files.walk(dir).use { paths ->
            paths.filter { it.isRegularFile() && root.relativize(it).none { part -> part.name in SKIPPED } }
                .map { root.relativize(it).joinToString("/") }
                .sorted()
                .toList()
        }
        FolderReads.report(FolderRead("folder", folder))
        // With 350 files the text shows the first 300 paths and ends with `…and 50 more.`, while
        // the summary line still reports all 350.
        val text = files.take(MAX_FILES).joinToString("\n").ifEmpty { "No files." } +
            (if (files.size > MAX_FILES) "\n…and ${files.size - MAX_FILES} more." else "")
        return ToolResult(ToolStatus.SUCCESS, text, listOf(ToolResult.Output("summary", "${files.size} files in ${folder.ifEmpty { "the workspace" }}")))
    }

    private class FolderArgs(val folder: String = "")

    private companion object {
        const val MAX_FILES = 300
        val SKIPPED = setOf(".git", "target", "build", "node_modules", "dist", "out")
    }
}
