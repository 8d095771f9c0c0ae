package walkthrough

import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.client.response.WalkBlock
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.walkthrough.diagram.CallTarget

/**
 * Builds a per-request [SequenceDiagram] from one entry point, following the calls
 * it makes depth-first. Functions written in the project become lanes in call
 * order; a call into an outside dependency becomes a message to a lane named for
 * the library class. Branches and loops that hold a call become labeled frames.
 *
 * Calls are resolved by the language server ([CallResolver]): the pinned target
 * says whether a call is in the project or an outside dependency, and which class
 * owns it. Where it gives no target, the index's call edges on the same line are
 * matched by name instead.
 */
class SequenceDiagramBuilder(
  private val index: CodeRepository,
  private val languageServer: CallResolver,
) {

  /**
   * Walks the flow depth-first from [entryFunctionId] and returns the sequence
   * diagram, or null when the function is not in the index. [maxDepth] caps how
   * many levels deeper than the entry are followed.
   */
  public suspend fun buildSequence(
    entryFunctionId: String,
    maxDepth: Int,
  ): SequenceDiagram? {
    val entry = index.nodeById(entryFunctionId) ?: return null
    val state = DiagramState()
    val entryId = state.laneOf(entry, kind = "entry")
    // The entry is on the path from the start, so a call back into it is marked as recursion and
    // not expanded.
    walkCalls(entry, entryId, 0, maxDepth, state, mutableSetOf(entry.id))
    // Compared by identity, so the note is skipped only for the very resolver instance that none()
    // returns.
    if (state.serverSilent && languageServer !== CallResolver.none()) {
      state.notes += "The language server did not answer (it may still be loading the " +
        "project), so some calls are placed by name only. Open the flow again in a " +
        "moment."
    }
    if (state.messages.isEmpty()) state.notes += "Nothing it calls is in the index or reaches an outside dependency."
    if (state.truncated) state.notes += STOPPED
    if (state.depthLimited) {
      state.notes += "Calls deeper than $maxDepth levels are not followed; open a call " +
        "to see its own flow."
    }
    // distinct() drops repeated notes, such as the same cycle being reached twice.
    return SequenceDiagram(
      entryFunctionId = entryFunctionId,
      entryLabel = "${entry.owner}.${entry.label}",
      lanes = state.lanes.values.toList(),
      messages = state.messages,
      frames = state.frames.values.toList(),
      hiddenItems = state.hidden,
      notes = state.notes.distinct(),
    )
  }

  /**
   * One level of the walk: resolves the calls made in [node] through the language
   * server in a single batch, then follows each depth-first. Calls into the project
   * recurse as call messages (with a matching return); calls into an outside
   * dependency draw one message to a lane named for the library class; a call that
   * matches no function but has a receiver type is drawn to a lane for that type;
   * the rest are counted as hidden. A recursive call is drawn but marked with a note
   * instead of expanded again.
   */
  private suspend fun walkCalls(
    node: FlowNode,
    callerLane: String,
    depth: Int,
    maxDepth: Int,
    state: DiagramState,
    currentPath: MutableSet<String>,
  ) {
    val calls = callsOfNode(node, state)
    val targets = languageServer.resolveCalls(
      node.file,
      state.sourceText[node.file] ?: "",
      calls,
    )
    // Silence means every call came back unresolved although at least one had a known column.
    // Calls with no position could not be resolved anyway, so they do not count.
    if (calls.isNotEmpty() && calls.any { it.nameColumn >= 0 } && targets.all { it == null }) {
      state.serverSilent = true
    }
    val edges = index.edgesOf(node.id, true).filter { it.type == "call" }
    val blocks = index.structureOf(node.id)?.blocks.orEmpty()
      .filter { it.kind == "branch" || it.kind == "loop" }
    calls.forEachIndexed { i, call ->
      if (state.messages.size >= MAX_MSGS) {
        state.truncated = true
        // This return leaves walkCalls itself, not just this lambda, so the rest of this level is
        // dropped once the cap is hit. Each enclosing level checks the cap again at its next call.
        return
      }
      val target = targets.getOrNull(i)
      // Runs of whitespace become one space and the result is cut to 80 characters, so "a,\n    b"
      // gives "a, b".
      val detail = Regex("\\s+").replace(call.arguments, " ").trim().take(80)
      if (target != null && target.external) {
        val ownerClass = target.owner
        // Drawn only for a call held in the source with a known owner, and not when
        // the target's function is known to sit outside any class body.
        if (ownerClass.isBlank() || !call.held || isInClassBody(target, state) == false) {
          state.hidden++
          return@forEachIndexed
        }
        val frameIds = addBlockFrames(node, call, blocks, state)
        val laneId = state.externalLaneFor(ownerClass, target.path, target.line)
        state.messages += SequenceMessage(
          id = "m${state.messages.size}",
          from = callerLane,
          to = laneId,
          kind = "external",
          label = "${call.name}($detail)",
          detail = detail,
          filePath = node.file,
          beforeLine = call.line,
          callerId = node.id,
          calleeId = null,
          depth = depth,
          frameIds = frameIds,
        )
        walkExternal(
          returnIndex = state.messages.size - 1,
          ext = target,
          lane = laneId,
          depth = depth + 1,
          maxDepth = maxDepth,
          state = state,
          currentKeys = mutableSetOf(),
        )
        return@forEachIndexed
      }
      // Without a resolved target, fall back to the index's call edges on the call's
      // line: the single function named like the call, kept only when its owner
      // agrees with the call's receiver (or, with no receiver, lives in the same file).
      val callee = target?.let { nodeForTarget(it) }
        ?: edges.asSequence()
          .filter { it.line == call.line }
          .mapNotNull { index.nodeById(it.to) }
          .filter {
            // && binds tighter than ||, so this matches either the call's name, or a constructor
            // call whose callee is a constructor of a class named like the call.
            it.label.substringBefore('(') == call.name ||
              call.constructs && it.owner == call.name && it.label in SourceParser.CONSTRUCTORS
          }
          .distinctBy { it.id }
          .singleOrNull()
          ?.takeIf { ownerMatches(node, call, it) }
      // Frames are added only once a message is drawn in them, so a hidden call leaves no empty frame.
      val frameIds by lazy { addBlockFrames(node, call, blocks, state) }
      if (callee == null) {
        // No function to draw: a call held in the source on a typed receiver still
        // gets a lane for that type; anything else is only counted.
        val receiverClass = call.receiverType
          ?.substringBefore('<')
          ?.substringAfterLast('.')
          ?.trim()
          ?.takeIf { it.isNotBlank() }
        if (receiverClass != null && call.held) {
          val laneId = state.externalLaneFor(receiverClass)
          state.messages += SequenceMessage(
            id = "m${state.messages.size}",
            from = callerLane,
            to = laneId,
            kind = "external",
            label = "${call.name}($detail)",
            detail = detail,
            filePath = node.file,
            beforeLine = call.line,
            callerId = node.id,
            calleeId = null,
            depth = depth,
            frameIds = frameIds,
          )
        } else {
          state.hidden++
        }
        return@forEachIndexed
      }
      val calleeLane = state.laneOf(callee)
      // Lanes are keyed by owner, so a call between two functions of one class is a self call and
      // gets no return arrow.
      val selfCall = calleeLane == callerLane
      // Recorded before the append, so the return can be linked back after the recursion below
      // adds nested messages.
      val callIndex = state.messages.size
      state.messages += SequenceMessage(
        id = "m${state.messages.size}",
        from = callerLane,
        to = calleeLane,
        kind = if (selfCall) "self" else "call",
        label = "${callee.label.substringBefore('(')}($detail)",
        detail = detail,
        filePath = node.file,
        beforeLine = call.line,
        callerId = node.id,
        calleeId = callee.id,
        depth = depth,
        frameIds = frameIds,
      )
      when {
        // A cycle back into the current flow: drawn, but not expanded again.
        callee.id in currentPath -> {
          state.notes += "${callee.owner}.${callee.label} calls back into the flow " +
            "(recursion); it is drawn once."
        }
        // No deeper levels to draw, but the call is real: draw it, end the branch.
        depth + 1 >= maxDepth -> {
          val continues = index.edgesOf(callee.id, true).any { it.type == "call" }
          if (continues) state.depthLimited = true
        }
        else -> {
          // The path holds only the current chain. A function reached again through another branch
          // is expanded again; only a cycle is cut.
          currentPath.add(callee.id)
          walkCalls(callee, calleeLane, depth + 1, maxDepth, state, currentPath)
          currentPath.remove(callee.id)
        }
      }
      // The return back to the caller, linked from the call it answers.
      if (!selfCall) {
        val returnId = "m${state.messages.size}"
        state.messages += SequenceMessage(
          id = returnId,
          from = calleeLane,
          to = callerLane,
          kind = "return",
          label = "",
          detail = "",
          filePath = callee.file,
          beforeLine = callee.endLine,
          callerId = callee.id,
          calleeId = null,
          depth = depth,
          frameIds = frameIds,
        )
        state.messages[callIndex] = state.messages[callIndex].copy(returnId = returnId)
      }
    }
  }

  /**
   * Walks a definition living in an outside dependency, so a flow crosses into the
   * libraries it calls. Its source is parsed locally and its calls are resolved in
   * one batch, each outside target drawn and followed in turn.
   */
  private suspend fun walkExternal(
    returnIndex: Int,
    ext: CallTarget,
    lane: String,
    depth: Int,
    maxDepth: Int,
    state: DiagramState,
    currentKeys: MutableSet<String>,
  ) {
    val key = "${ext.path}:${ext.line}"
    // The key is added only after the depth and budget checks pass. A repeat of a path:line
    // already on the current chain is cut here, before any source is loaded.
    if (depth >= maxDepth || state.candidateCount >= MAX_EXTERNAL_CANDIDATES || !currentKeys.add(key) || state.messages.size >= MAX_MSGS) return
    val extSource = state.parsedSources.getOrPut(ext.path) { loadSource(ext, state) }
      ?: return // a package without source: stays a leaf
    // The narrowest span wins. For a line inside a local function nested in a method, the local
    // function is chosen.
    val extSymbol = extSource.symbols
      .filter { it.callable && it.startLine <= ext.line && ext.line <= it.endLine }
      .minByOrNull { it.endLine - it.startLine } ?: return
    val sourceCalls = extSource.calls
      .filter { it.callerId == extSymbol.id && it.held }
      .sortedBy { it.line }
    if (sourceCalls.isEmpty()) return
    // This counts calls found, not calls drawn, and is checked only on entry, so one definition
    // can push the total past 80.
    state.candidateCount += sourceCalls.size
    val resolved = languageServer.resolveCalls(
      ext.path,
      state.sourceText.getValue(ext.path),
      sourceCalls,
    )
    // A return is drawn only when this definition added messages, so an outside call with nothing
    // to follow stays a single arrow.
    val mark = state.messages.size
    sourceCalls.forEachIndexed inner@{ j, call ->
      if (state.messages.size >= MAX_MSGS) {
        state.truncated = true
        // Unlike the cap in walkCalls, this only skips to the next call. Every later call of this
        // loop sets truncated again and draws nothing.
        return@inner
      }
      val deeper = resolved.getOrNull(j) ?: return@inner
      if (!deeper.external || deeper.owner.isBlank()) return@inner // not an outside target with an owner: a leaf
      // Not followed when the target's function is known to sit outside any class body.
      if (isInClassBody(deeper, state) == false) return@inner
      val detail = Regex("\\s+").replace(call.arguments, " ").trim().take(80)
      val deeperLane = state.externalLaneFor(deeper.owner, deeper.path, deeper.line)
      state.messages += SequenceMessage(
        id = "m${state.messages.size}",
        from = lane,
        to = deeperLane,
        kind = if (deeperLane == lane) "self" else "external",
        label = "${call.name}($detail)",
        detail = detail,
        filePath = ext.path,
        beforeLine = call.line,
        callerId = "",
        calleeId = null,
        depth = depth,
      )
      walkExternal(state.messages.size - 1, deeper, deeperLane, depth + 1, maxDepth, state, currentKeys)
    }
    if (state.messages.size > mark) {
      val returnId = "m${state.messages.size}"
      val call = state.messages[returnIndex]
      state.messages += SequenceMessage(
        id = returnId,
        from = call.to,
        to = call.from,
        kind = "return",
        label = "",
        detail = "",
        filePath = ext.path,
        beforeLine = extSymbol.endLine,
        callerId = "",
        calleeId = null,
        depth = depth - 1,
      )
      state.messages[returnIndex] = call.copy(returnId = returnId)
    }
    currentKeys.remove(key)
  }

  /**
   * Whether the narrowest callable holding [target]'s line sits inside the span of a
   * non-callable symbol (a class body) of its source. Null when the source or the
   * callable cannot be found, so the caller can decide.
   */
  private suspend fun isInClassBody(target: CallTarget, state: DiagramState): Boolean? {
    val source = state.parsedSources.getOrPut(target.path) { loadSource(target, state) } ?: return null
    val containing = source.symbols
      .filter { it.callable && it.startLine <= target.line && target.line <= it.endLine }
      .minByOrNull { it.endLine - it.startLine } ?: return null
    // A callable enclosed by no non-callable symbol, such as a top-level function, gives false.
    return source.symbols.any {
      !it.callable && it.startLine <= containing.startLine && containing.endLine <= it.endLine
    }
  }

  /** The source of a file in an outside dependency, parsed locally. */
  private suspend fun loadSource(target: CallTarget, state: DiagramState): ParsedSource? {
    val text = languageServer.readLibrarySource(target.path) ?: return null
    val fileName = target.label.substringAfterLast('/')
    val language = Language.detect(
      fileName = fileName,
      headerText = { text.take(4000) },
    ) ?: return null
    // A parse failure counts the same as having no source.
    val parsed = runCatching { SourceParser.parse(fileName, language, text) }.getOrNull()
      ?: return null
    state.sourceText[target.path] = text // cached too: resolution needs the same text
    return parsed
  }

  companion object {
    /** Stop drawing a flow once it reaches this many messages. */
    private const val MAX_MSGS = 300

    /** Stop expanding outside dependencies once this many of their calls are counted. */
    private const val MAX_EXTERNAL_CANDIDATES = 80

    /**
     * The number is written into the text and must change with MAX_MSGS.
     */
    private const val STOPPED = "The flow is long: it stops after 300 messages. Start from a " +
      "function further in to see more."
  }

  /**
   * The parser's calls made in [node], read once per file and grouped by caller, so
   * a node's calls is a map lookup, not a sweep over the file's whole call list.
   */
  private fun callsOfNode(node: FlowNode, state: DiagramState): List<ParsedCall> {
    // A failed read, an unknown language or a parse failure stores an empty map, so that file is
    // not tried again in this walk.
    val byCaller = state.callIndex.getOrPut(node.file) {
      val source = runCatching { index.readFile(node.file).decodeToString() }.getOrNull()
      if (source == null) {
        emptyMap()
      } else {
        // Stored before parsing so that resolveCalls gets the same text the call positions were
        // taken from.
        state.sourceText[node.file] = source
        val language = Language.detect(
          fileName = node.file.substringAfterLast('/'),
          headerText = { source.take(4000) },
        )
        if (language == null) {
          emptyMap()
        } else {
          runCatching {
            SourceParser.parse(node.file, language, source).calls.groupBy { it.callerId }
          }.getOrDefault(emptyMap())
        }
      }
    }
    // sortedBy is stable: calls on one line keep the parser's order.
    return byCaller[node.id].orEmpty().sortedBy { it.line }
  }

  /**
   * The branch and loop frames enclosing [call] inside [node], widest first, each
   * added to the diagram once and returned as a chain of frame ids.
   */
  private fun addBlockFrames(
    node: FlowNode,
    call: ParsedCall,
    blocks: List<WalkBlock>,
    state: DiagramState,
  ): List<String> {
    val chain = blocks
      .filter { it.line <= call.line && call.line <= it.endLine && it.line != node.startLine }
      .sortedBy { it.line }
    return chain.map { block ->
      val frameId = "f:${node.id}:${block.line}"
      state.frames.getOrPut(frameId) {
        SequenceFrame(
          id = frameId,
          kind = if (block.kind == "loop") "loop" else "alt",
          label = block.title,
          filePath = node.file,
          line = block.line,
        )
      }
      frameId
    }
  }

  /** The index node for a resolved call target, by the definition's narrowest span. */
  private fun nodeForTarget(target: CallTarget): FlowNode? {
    val containing = index.symbolsIn(target.path)
      .filter { it.callable && it.startLine <= target.line && target.line <= it.endLine }
      .minByOrNull { it.endLine - it.startLine } ?: return null
    return index.nodeById(containing.id)
  }

  /**
   * True when [callee] plausibly is the function [call] names: the caller's own
   * owner, a constructor call, or an owner that agrees with the call's receiver
   * type, else its receiver name. With neither, only a function in the same file.
   */
  private fun ownerMatches(caller: FlowNode, call: ParsedCall, callee: FlowNode): Boolean {
    if (callee.owner == caller.owner || call.constructs) return true
    val receiverType = call.receiverType?.substringBefore('<')?.substringAfterLast('.')
    if (receiverType != null) {
      // The resolved static type against the callee — exact, or by shared suffix
      // for a package-qualified name.
      return callee.owner == receiverType ||
        callee.owner.endsWith(receiverType) || receiverType.endsWith(callee.owner)
    }
    // A "this" or "self" receiver counts as no receiver and falls back to the same-file rule.
    val receiver = call.receiver?.takeIf { it != "this" && it != "self" }
      ?: return callee.file == caller.file
    // Case is ignored, so a receiver "repository" matches an owner "UserRepository" through the
    // suffix rule.
    val a = receiver.lowercase()
    val b = callee.owner.lowercase()
    return a == b || b.endsWith(a) || a.endsWith(b)
  }

  /**
   * Calls made in [flowId] itself that the index has no edge for, that have a
   * receiver other than `this` and that construct nothing.
   */
  public fun unlinkedCallsOf(flowId: String): List<ParsedCall> {
    val node = index.nodeById(flowId) ?: return emptyList()
    // A line counts as linked if any call edge sits on it, even if that edge is for a different
    // call on the line.
    val linkedLines = index.edgesOf(flowId, true).filter { it.type == "call" }.map { it.line }.toSet()
    // A fresh state, so the file is read and parsed again on every call.
    return callsOfNode(node, DiagramState()).filter {
      it.line !in linkedLines &&
        it.receiver != null && it.receiver != "this" && !it.constructs
    }
  }

  /**
   * Functions nothing in the index calls but that call something - places to start
   * reading unfamiliar code. Class nodes are excluded. Ranked by how much of the
   * program each one reaches.
   */
  public fun entryPoints(limit: Int = 30): List<FlowEntry> {
    val graph = index.graph()
    val calls = graph.edges.filter { it.type == "call" }
    val calledFrom = calls.map { it.to }.toSet()
    val targetsByCaller = calls.groupBy { it.from }
      .mapValues { (_, edges) -> edges.map { it.to }.distinct() }
    return graph.nodes
      .filter { it.id !in calledFrom && targetsByCaller[it.id].orEmpty().isNotEmpty() }
      .filter { it.kind != "class" }
      .map { node ->
        val reach = countReachable(targetsByCaller, node.id)
        FlowEntry(
          flowId = node.id,
          label = "${node.owner}.${node.label}",
          filePath = node.file,
          startLine = node.startLine,
          reach = reach,
          reason = "Nothing calls it; it reaches $reach function" +
            if (reach == 1) "." else "s.",
        ) to reach
      }
      .sortedByDescending { it.second }
      .map { it.first }
      .take(limit)
  }

  /** How many distinct functions [startId] reaches through call edges, bounded. */
  private fun countReachable(targetsByCaller: Map<String, List<String>>, startId: String): Int {
    val seen = mutableSetOf(startId)
    var frontier = listOf(startId)
    // At most six levels past the start are counted. return@repeat only ends one round, and later
    // rounds see an empty frontier.
    repeat(6) {
      frontier = frontier.flatMap { targetsByCaller[it].orEmpty() }.filter { seen.add(it) }
      if (frontier.isEmpty()) return@repeat
    }
    return seen.size - 1 // reach excludes the entry itself
  }

  /** One flow's diagram pieces, mutated while the walk runs. */
  private class DiagramState {
    val lanes = LinkedHashMap<String, SequenceLane>()
    val messages = mutableListOf<SequenceMessage>()
    val frames = LinkedHashMap<String, SequenceFrame>()
    val notes = mutableListOf<String>()

    /** Per-file memo of call records, grouped by the containing function's id. */
    val callIndex = HashMap<String, Map<String, List<ParsedCall>>>()

    /** File text cached during the walk, for resolving calls by position. */
    val sourceText = HashMap<String, String>()

    /** Parsed sources of files in outside dependencies, by path. */
    val parsedSources = HashMap<String, ParsedSource?>()

    /** How many external-library calls this flow has counted while expanding. */
    var candidateCount = 0
    var hidden = 0
    var truncated = false
    var serverSilent = false
    var depthLimited = false

    /**
     * The first node seen for an owner fixes that lane's kind, file and lines. This is why the
     * entry lane, created first, keeps "entry".
     */
    fun laneOf(node: FlowNode, kind: String = "code"): String {
      val id = "lane:${node.owner}"
      lanes.getOrPut(id) {
        SequenceLane(
          id = id,
          label = node.owner,
          kind = kind,
          filePath = node.file,
          startLine = node.startLine,
          endLine = node.endLine,
        )
      }
      return id
    }

    /** The lane for a library owner class. */
    fun externalLaneFor(
      owner: String,
      path: String? = null,
      line: Int? = null,
    ): String {
      // The "ext:" prefix keeps a library class apart from a project class of the same name, which
      // uses "lane:".
      val id = "ext:$owner"
      lanes.getOrPut(id) {
        SequenceLane(
          id = id,
          label = owner,
          kind = "external",
          group = "library",
          filePath = path,
          startLine = line,
        )
      }
      return id
    }
  }
}
