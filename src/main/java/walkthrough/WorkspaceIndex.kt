/*
 * Indexes a workspace folder into a call graph that the walkthrough services query. The
 * constructor scans and parses every supported file into an immutable State, and reads go through
 * the current State. Apart from the constructor, only graph() rescans the folder, swapping in a
 * new State when the snapshot hash differs. resolve turns calls into edges by picking a callee
 * among same-named functions, and each edge also records a ReferenceSite under its callee.
 * structureOf reparses one file on demand and keeps the result inside the State it came from.
 */
package walkthrough

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.invariantSeparatorsPathString

/**
 * The index of one workspace folder: every supported file parsed with [SourceParser], its classes
 * and functions as nodes (ids `<relative path>:<start line>`), the calls between them as edges
 * resolved by name, and a snapshot of the files' paths, sizes and modification times. Asking for
 * the graph (or the snapshot) looks at the files again and re-reads them when the snapshot moved.
 */
class WorkspaceIndex(root: Path) : WalkClient {
    /**
     * Absolute and normalized so relative() and scan() can compare and relativize paths against
     * it.
     */
    private val root: Path = root.toAbsolutePath().normalize()

    private class FileEntry(val path: String, val language: Language, val parsed: ParsedSource)

    /**
     * One consistent version of the index, replaced as a whole and never edited; only its
     * structures cache changes, and it is dropped with the State.
     */
    private class State(
        val snapshot: String,
        val files: Map<String, FileEntry>,
        val nodes: Map<String, FlowNode>,
        val edges: List<FlowEdge>,
        val outgoing: Map<String, List<FlowEdge>>,
        val incoming: Map<String, List<FlowEdge>>,
        val sites: Map<String, List<ReferenceSite>>,
    ) {
        // Guarded by synchronized in structureOf.
        val structures = HashMap<String, WalkStructureResponse?>()
    }

    /**
     * Volatile so a State swapped in by graph() on one thread is seen by readers on others.
     */
    @Volatile
    private var state: State = scan().let { build(it.first, it.second) }

    override fun rootPath(): Path = root

    override fun nodeById(id: String): FlowNode? = state.nodes[id]

    /**
     * An unknown id gives an empty list.
     */
    override fun edgesOf(id: String, outgoing: Boolean): List<FlowEdge> =
        (if (outgoing) state.outgoing else state.incoming)[id].orEmpty()

    override fun graph(): FlowGraph {
        val (files, snapshot) = scan()
        if (snapshot != state.snapshot) state = build(files, snapshot)
        // State is read once so nodes, edges and snapshot all come from the same State even if
        // another thread swaps it.
        val current = state
        return FlowGraph(current.nodes.values.toList(), current.edges, current.snapshot)
    }

    override fun symbolsIn(path: String): List<ParsedSymbol> = state.files[relative(path)]?.parsed?.symbols.orEmpty()

    /**
     * Null for an unknown id; a known node that nobody calls gives empty sites.
     */
    override fun referencesOf(symbolId: String): References? =
        state.nodes[symbolId]?.let { References(state.sites[symbolId].orEmpty()) }

    /**
     * A relative path is taken from the root; an absolute one is used as it is, as Path.resolve
     * does.
     */
    override fun readFile(path: String): ByteArray = Files.readAllBytes(root.resolve(path))

    override fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpanResponse? {
        val lines = runCatching { readFile(file).toString(Charsets.UTF_8) }.getOrNull()?.lines() ?: return null
        // The end is clamped to the split lines: with 10 entries, 8..20 is served as 8..10, while
        // 12..15 gives null.
        val end = minOf(endLine, lines.size)
        if (startLine < 1 || startLine > end) return null
        // The indexed language when the file is known, else one detected from the path, else "".
        val language = state.files[relative(file)]?.language?.id ?: languageOf(file)?.id.orEmpty()
        return CodeSpanResponse(lines.subList(startLine - 1, end).joinToString("\n"), startLine, end, language = language)
    }

    /** Parameters with their declared types and the body's statement blocks; null for a class or an unknown id. */
    override fun structureOf(id: String): WalkStructureResponse? {
        val current = state
        val node = current.nodes[id]?.takeIf { it.kind == "function" } ?: return null
        // Parsing runs under the lock, so concurrent callers on one State wait for each other; a
        // null result is stored, but getOrPut treats it as absent and computes it again on the
        // next call.
        return synchronized(current.structures) {
            current.structures.getOrPut(id) {
                val language = current.files[node.file]?.language ?: return@getOrPut null
                val text = runCatching { readFile(node.file).toString(Charsets.UTF_8) }.getOrNull() ?: return@getOrPut null
                val tree = Parser.parse(language.id, text)
                val function = SourceParser.functionAt(tree, language, node.startLine) ?: return@getOrPut null
                WalkStructureResponse(
                    id, node.file, language.id, node.startLine, node.endLine,
                    SourceParser.parametersOf(tree, function), SourceParser.blocksOf(tree, function),
                )
            }
        }
    }

    /** A path inside the workspace as the index names it: relative, '/'-separated. */
    private fun relative(path: String): String {
        val p = Path.of(path)
        // "/ws/src/A.kt" with root "/ws" becomes "src/A.kt"; relative paths and paths outside the
        // root come back unchanged.
        return if (p.isAbsolute && p.normalize().startsWith(root)) root.relativize(p.normalize()).invariantSeparatorsPathString else path
    }

    private fun languageOf(path: String): Language? =
        Language.detect(path) { runCatching { Files.newBufferedReader(root.resolve(path)).use { it.readLine().orEmpty() } }.getOrDefault("") }

    /** The supported files (relative path → language) and the snapshot of their paths, sizes and times. */
    private fun scan(): Pair<Map<String, Language>, String> {
        val files = sortedMapOf<String, Language>()
        val digest = MessageDigest.getInstance("SHA-256")
        // onEnter skips directories named in SKIPPED at any depth, but never the root itself,
        // whatever its name.
        root.toFile().walkTopDown().onEnter { it.toPath() == root || it.name !in SKIPPED }.filter { it.isFile }.forEach { file ->
            val relative = root.relativize(file.toPath()).invariantSeparatorsPathString
            languageOf(relative)?.let { files[relative] = it }
        }
        // The sorted map keeps the hash independent of walk order; only path, size and
        // modification time enter it, so an edit that keeps both is not noticed.
        for ((path, _) in files) {
            val file = root.resolve(path)
            digest.update("$path|${Files.size(file)}|${Files.getLastModifiedTime(file).toMillis()}\n".toByteArray())
        }
        // The first 16 hex characters (8 bytes) of the SHA-256 digest.
        return files to digest.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    private fun build(languages: Map<String, Language>, snapshot: String): State {
        // A file that cannot be read or parsed is left out of the index without an error.
        val files = languages.mapNotNull { (path, language) ->
            runCatching { FileEntry(path, language, SourceParser.parse(path, language, readFile(path).toString(Charsets.UTF_8))) }.getOrNull()
        }.associateBy { it.path }
        val nodes = LinkedHashMap<String, FlowNode>()
        for (file in files.values) for (s in file.parsed.symbols) {
            // A later symbol with the same id replaces the earlier one.
            nodes[s.id] = FlowNode(s.id, s.kind, s.name, s.owner, file.path, file.language.id, s.startLine, s.endLine)
        }
        val functions = nodes.values.filter { it.kind == "function" }.groupBy { it.label }
        val edges = ArrayList<FlowEdge>()
        val sites = HashMap<String, MutableList<ReferenceSite>>()
        for (file in files.values) for (call in file.parsed.calls) {
            // A call whose caller is not a function node, or whose callee cannot be resolved,
            // makes no edge.
            val caller = nodes[call.callerId]?.takeIf { it.kind == "function" } ?: continue
            val callee = resolve(call, caller, functions) ?: continue
            edges += FlowEdge(caller.id, callee.id, "call", call.line)
            // Sites are keyed by callee, one per call, so a caller that calls twice appears twice.
            sites.getOrPut(callee.id) { ArrayList() } += ReferenceSite(caller.id, caller.label, call.storedIn)
        }
        return State(snapshot, files, nodes, edges, edges.groupBy { it.from }, edges.groupBy { it.to }, sites)
    }

    /** The callee by name among the languages the caller can call: the only one so named, else by the receiver's type, else in the same owner, else file. */
    private fun resolve(call: ParsedCall, caller: FlowNode, functions: Map<String, List<FlowNode>>): FlowNode? {
        // An unknown caller language resolves nothing.
        val language = Language.fromId(caller.language) ?: return null
        val named = if (call.constructs) {
            // A constructor call names a type: candidates are functions owned by that type and
            // labelled as a constructor or with the type's own name.
            functions.values.flatten().filter { it.owner == call.name && it.label in SourceParser.CONSTRUCTORS + call.name }
        } else {
            functions[call.name].orEmpty()
        }.filter { callee -> Language.fromId(callee.language)?.let { language.canCall(it) } == true }
        // One candidate is taken without looking at receivers; none gives null.
        if (named.size <= 1) return named.firstOrNull()
        val receiver = call.receiver?.takeIf { it != "this" && it != "self" }
        if (receiver != null) {
            // A call on another receiver needs its type: without one an ambiguous name stays
            // unresolved, and a type that owns none of the candidates gives null too.
            val type = call.receiverType ?: return null
            return named.firstOrNull { it.owner == type }
        }
        // Otherwise the same owner and file win, then the same owner, then the same file: with sum
        // in Cart and in Util, a call from Cart.total picks Cart's.
        return named.firstOrNull { it.owner == caller.owner && it.file == caller.file }
            ?: named.firstOrNull { it.owner == caller.owner } ?: named.firstOrNull { it.file == caller.file }
    }

    private companion object {
        val SKIPPED = setOf(".git", "target", "build", "node_modules", "dist", "out")
    }
}
