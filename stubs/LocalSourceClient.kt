package stubs

// Stand-in for the editor's Go to Definition (the language server behind SourceClient): it finds
// the definition of the name at the asked position among the symbols SourceParser reads from the
// workspace and from the library folders (WALKTHROUGH_LIBRARIES), in the languages the asking
// file can call, and reads files for readSource.

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTarget
import com.altatix.client.response.SourceResponse
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import walkthrough.SourceClient

class LocalSourceClient(private val root: Path, private val libraries: List<Path>) : SourceClient {

    /** A parsed file, kept while its modification time (or, for a given text, that text) stays the same. */
    private class Parsed(val modified: Long, val text: String?, val source: ParsedSource?)

    private val parsed = ConcurrentHashMap<Path, Parsed>()

    override suspend fun readSource(path: String): SourceResponse = SourceResponse(resolve(path).readText())

    override suspend fun navigate(request: NavigationRequest): NavigationResponse {
        val lineText = request.source.lines().getOrNull(request.line) ?: return NavigationResponse("unresolved")
        val name = wordAt(lineText, request.column) ?: return NavigationResponse("unresolved")
        val file = resolve(request.path)
        // The call at that position tells the receiver's type or name, which picks among owners.
        val call = parse(file, request.source)?.calls
            ?.firstOrNull { it.nameLine == request.line + 1 && it.nameColumn == request.column }
        val language = Language.detect(fileName = file.name, headerText = { request.source })
        val found = (listOf(root) + libraries).flatMap { folder ->
            files(folder).filter { language == null || Language.detect(it.name) { "" }?.let(language::canCall) == true }.flatMap { path ->
                parse(path)?.symbols.orEmpty().filter { it.name == name }.map { Triple(folder, path, it) }
            }
        }
        // A receiver must agree with the owner (its stated type, else its name: `this.cart` for Cart);
        // without one, a definition in the same file wins.
        val receiver = (call?.receiverType?.substringBefore('<') ?: call?.receiver)
            ?.let { IDENTIFIER.findAll(it).lastOrNull()?.value?.lowercase() }?.takeIf { it != "this" && it != "self" }
        val narrowed = when {
            receiver != null -> found.filter { it.third.owner.lowercase().let { o -> o == receiver || o.endsWith(receiver) } }
            else -> found.filter { it.second == file }.ifEmpty { found }
        }
        if (narrowed.isEmpty()) return NavigationResponse("unresolved")
        return NavigationResponse("resolved", narrowed.map { (folder, path, symbol) -> target(folder, path, symbol) })
    }

    private fun target(folder: Path, path: Path, symbol: ParsedSymbol): NavigationTarget {
        val relative = folder.relativize(path).invariantSeparatorsPathString
        // Workspace files keep their relative path, as the index names them; outside files their full path.
        return if (folder == root) {
            NavigationTarget(relative, symbol.startLine - 1, false, relative)
        } else {
            NavigationTarget(path.toString(), symbol.startLine - 1, true, relative)
        }
    }

    private fun resolve(path: String): Path = root.resolve(path).normalize()

    private fun parse(path: Path, text: String? = null): ParsedSource? {
        val modified = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
        parsed[path]?.takeIf { if (text == null) it.modified == modified else it.text == text }?.let { return it.source }
        val content = text ?: runCatching { path.readText() }.getOrNull()
        val source = content?.let {
            val language = Language.detect(fileName = path.name, headerText = { content.take(4000) })
            runCatching { language?.let { SourceParser.parse(root.relativize(path).invariantSeparatorsPathString, it, content) } }.getOrNull()
        }
        parsed[path] = Parsed(modified, text, source)
        return source
    }

    private fun files(folder: Path): List<Path> = if (!Files.isDirectory(folder)) emptyList() else Files.walk(folder).use { paths ->
        paths.filter { it.isRegularFile() && it.extension.isNotEmpty() }
            .filter { path -> folder.relativize(path).none { it.name in SKIPPED } }
            .toList()
    }

    private companion object {
        val SKIPPED = setOf(".git", "target", "build", "node_modules", "dist", "out")
        val IDENTIFIER = Regex("[A-Za-z_$][\\w$]*")

        /** The identifier that the 0-based [column] of [line] falls in. */
        fun wordAt(line: String, column: Int): String? {
            if (column !in line.indices || !line[column].isJavaIdentifierPart()) return null
            var start = column
            while (start > 0 && line[start - 1].isJavaIdentifierPart()) start--
            var end = column
            while (end < line.length && line[end].isJavaIdentifierPart()) end++
            return line.substring(start, end)
        }
    }
}
