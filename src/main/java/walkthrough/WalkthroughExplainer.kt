/*
 * Explains one recorded execution walk through an indexed function by gathering evidence from the
 * index client and passing prompts to a tool-running model loop. The public entry point wraps the
 * step logic so that every failure becomes an error event and every run ends with a done event.
 * Evidence is the function's node, body span, structural tokens, the steps inside its line range
 * and a few caller sites. The model runs with file, search, symbol and directory tools inside
 * withFolderReads, and files it reads under the scan root become deduplicated context events. All
 * output leaves through the single onEvent callback.
 */
package walkthrough

import com.altatix.ai.FolderRead
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkContext
import com.altatix.client.response.WalkEvent
import com.altatix.walkthrough.trace.ExplainDraft
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Explains one execution walk in plain language, reporting progress, context and errors as [WalkEvent]s.
 */
internal class WalkthroughExplainer(
    private val client: WalkClient,
    openAi: ModelClient,
    private val analyzer: WalkEvaluator,
) {

    /**
     * Built once per explainer and reused by every explain call; all four tools query the same
     * client.
     */
    private val toolHost = WalkthroughRunner(
        openAi,
        tools = listOf(
            FileReadTool(client),
            SearchTool(client),
            SymbolTool(client),
            DirectoryTool(client),
        ),
    )

    suspend fun explain(
        request: WalkthroughRequest,
        isCancelled: () -> Boolean,
        onEvent: (WalkEvent) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // WalkthroughException carries a user-facing code and message that are passed through as
        // is. Any other exception logs its class and at most 300 message characters to stderr and
        // reports only the generic WALKTHROUGH_FAILED error.
        try {
            explainSteps(request, isCancelled, onEvent)
        } catch (error: WalkthroughException) {
            onEvent(
                WalkEvent("error", error = ErrorResponse(code = error.code, message = error.message)),
            )
        } catch (error: Exception) {
            System.err.println("Walkthrough failed: ${error::class.simpleName}: ${error.message?.take(300)}")
            onEvent(
                WalkEvent(
                    "error",
                    error = ErrorResponse(
                        code = "WALKTHROUGH_FAILED",
                        message = "The walkthrough could not be explained. Try again.",
                    ),
                ),
            )
        } finally {
            // Runs after success, after either error branch and after a cancelled return, so
            // listeners can rely on done arriving last.
            onEvent(WalkEvent("done"))
        }
    }

    private suspend fun explainSteps(
        request: WalkthroughRequest,
        isCancelled: () -> Boolean,
        onEvent: (WalkEvent) -> Unit,
    ) {
        // An empty walk is rejected before any expensive index work.
        if (request.steps.isEmpty()) {
            throw WalkthroughException("WALKTHROUGH_INVALID", "There is no walk to explain. Start it again.")
        }
        val evidence = collectEvidence(request)
        onEvent(WalkEvent("status", "Reading ${evidence.functionName}…"))

        // Inputs with blank values are dropped, names are trimmed, and each value goes through
        // ValueLimits.truncate with INPUT_VALUE_MAX and a hint to ask for a shorter value.
        val labeledInputs = request.inputs
            .filter { it.value.isNotBlank() }
            .map { NamedValue(it.name.trim(), ValueLimits.truncate(it.value, INPUT_VALUE_MAX, "Ask for a shorter value.")) }
        val draft = ExplainDraft(evidence, onEvent)
        val contexts = mutableListOf<WalkContext>()
        // One list backs both folder reads and the tool host's context callback, so entries from
        // either source are deduplicated against each other.
        val onContext: (WalkContext) -> Unit = { addContext(contexts, onEvent, it) }

        // Paths the model reads may come back relative to the scan root, not the model's cwd — resolve them here.
        val scanRoot = client.rootPath()
        withFolderReads(
            root = scanRoot,
            onRead = { read ->
                val resolved = readContext(scanRoot, read)
                if (resolved != null) onContext(resolved)
            },
        ) {
            val system = WalkPrompts.buildSystemPrompt(HintRules.hintsFor(evidence))
            val user = WalkPrompts.describeWalk(evidence, labeledInputs)
            toolHost.run(
                system,
                user,
                draft,
                isCancelled,
                onText = { message -> emitStatus(onEvent, message) },
                onContext = onContext,
            )
        }
        // A cancelled run returns quietly and skips the no-progress check below.
        if (isCancelled()) return
        if (!draft.hasProgress) {
            throw WalkthroughException("WALKTHROUGH_INVALID", "The model did not explain the walk. Try again.")
        }
    }

    /** Turns a file the model read into a context entry, but only when it lies under the scan root. */
    private fun readContext(scanRoot: Path?, read: FolderRead): WalkContext? {
        if (scanRoot == null || read.kind != "file") return null
        // A string that is not a valid path yields null through runCatching instead of throwing.
        val path = runCatching { Path.of(read.text) }.getOrNull() ?: return null
        val absolute = if (path.isAbsolute) path.normalize() else scanRoot.resolve(path).normalize()
        // With scan root /repo, "src/A.kt" resolves to /repo/src/A.kt and becomes file "src/A.kt"
        // with label "A.kt". "../etc/x" normalizes to /etc/x, fails this check and is dropped.
        if (!absolute.startsWith(scanRoot)) return null
        return WalkContext(
            label = absolute.fileName.toString(),
            file = scanRoot.relativize(absolute).toString(),
            startLine = 1,
            endLine = 1,
            note = "Read by the model",
        )
    }

    private suspend fun collectEvidence(request: WalkthroughRequest): WalkEvidence {
        // One exception instance is shared by the three index lookups below; any missing result
        // aborts the walk.
        val notFound = WalkthroughException(
            "WALKTHROUGH_NOT_FOUND",
            "That function is no longer in the index. Rescan and try again.",
        )
        val node = client.nodeById(request.symbolId) ?: throw notFound
        val body = client.readSpan(node.id, BODY_LINE_MAX) ?: throw notFound
        val structure = client.structureOf(node.id) ?: throw notFound
        val site = analyzer.findFunctionSite(structure)
        // Structural facts about the walked function: the node kinds in its body, plus "suspend" when it is one.
        val tokens = if (site == null) {
            emptySet()
        } else {
            // drop(1) skips the first node yielded by descendants().
            val descendants = site.functionNode.descendants().drop(1)
            val kinds = descendants.map { it.kind }.toSet()
            val isSuspend = descendants.any {
                it.kind == "function_modifier" && site.tree.textOf(it).trim() == "suspend"
            }
            kinds + (if (isSuspend) setOf("suspend") else emptySet())
        }
        val frames = request.steps
            .filter { it.line in node.startLine..node.endLine }
            .take(MAX_STEPS)
        if (frames.isEmpty()) {
            throw WalkthroughException(
                "WALKTHROUGH_INVALID",
                "The walk does not match the function any more. Start it again.",
            )
        }
        // Callers of the walked function, taken from its incoming call edges.
        val incoming = client.edgesOf(node.id, false)
            .filter { it.type == "call" }
        // Only the first CALLER_SITES edges become sites, and callers missing from the index are
        // skipped, so fewer than three may appear. A quote is omitted when its line is unreadable
        // or longer than CALLER_LINE_MAX.
        val callerSites = incoming.take(CALLER_SITES).mapNotNull { edge ->
            val caller = client.nodeById(edge.from) ?: return@mapNotNull null
            val text = client.readSpan(caller.file, edge.line, edge.line)?.text?.trim()
                ?.takeIf { it.length <= CALLER_LINE_MAX }
                .orEmpty()
            val suffix = if (text.isNotEmpty()) "  `$text`" else ""
            "${caller.owner}.${caller.label} at ${caller.file}:${edge.line}$suffix"
        }
        // The result text is capped at 600 characters, and incoming.size passes the total caller
        // count even though at most three sites are cited.
        return WalkEvidence(
            node,
            body,
            frames,
            request.result.take(600),
            tokens,
            callerSites,
            incoming.size,
        )
    }

    private fun addContext(contexts: MutableList<WalkContext>, onEvent: (WalkEvent) -> Unit, context: WalkContext) {
        if (contexts.none { it.file == context.file && it.startLine == context.startLine }) {
            contexts += context
            // Each new entry sends a copy of the whole list, not just the new entry.
            onEvent(WalkEvent("context", contexts = contexts.toList()))
        }
    }

    private fun emitStatus(onEvent: (WalkEvent) -> Unit, message: String) = onEvent(WalkEvent("status", message))

    private companion object {
        /** Most walk steps kept as evidence. */
        private const val MAX_STEPS = 2000

        /** Most caller sites cited from the graph. */
        private const val CALLER_SITES = 3

        /** Longest caller line quoted; longer ones are left out. */
        private const val CALLER_LINE_MAX = 400

        /** Line limit used when reading the walked function's body. */
        private const val BODY_LINE_MAX = 200

        /** Longest input value accepted; a larger one should be asked for in shorter form. */
        private const val INPUT_VALUE_MAX = 4000
    }
}
