/*
 * Builds an activity diagram for one function by walking its syntax tree. build locates the
 * function and its body, and buildFrom sets up a DiagramWalker, then joins a Start node, the
 * walked body and, when needed, an End node. The walker turns each statement into nodes and edges
 * through walkNode, which hands off to branch, loop, try, jump and return handlers. Each handler
 * returns its entry node plus the still-open exits, which the caller wires to whatever comes next.
 * The walker's node and edge lists, its stacks of enclosing loops/switches and finally blocks, and
 * a pending label are shared across these recursive calls, so statements must be walked in source
 * order.
 */
package com.altatix.walkthrough.diagram

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.WalkBlock
import walkthrough.CodeRepository
import walkthrough.Interpreter
import walkthrough.ParseResult
import walkthrough.SyntaxNode
import walkthrough.WalkEvaluator

/**
 * Turns one function's body into an activity diagram: a flow chart of the steps the
 * function takes, in the order it takes them.
 *
 * If/else, switch, when and match branch and rejoin, returns and throws end their branch,
 * loops step back to their loop node, and break/continue go to the loop they leave or
 * repeat. Plain statements are read back from the source; a call names its target when
 * exactly one function is called on that line.
 */
class ActivityBuilder(private val workspace: CodeRepository) {

    /**
     * Locates the function site (tree, function node and body node) that build passes on to
     * buildFrom.
     */
    private val extractor = WalkEvaluator(workspace)

    /**
     * Returns null when the workspace has no structure or node for the id. Returns an unavailable
     * diagram carrying a warning when both exist but the body cannot be found in the syntax tree.
     */
    fun build(functionNodeId: String): ActivityDiagram? {
        val structure = workspace.structureOf(functionNodeId) ?: return null
        val node = workspace.nodeById(functionNodeId) ?: return null
        // Owner and label are joined by a dot, e.g. owner Cart and label total give "Cart.total".
        val title = "${node.owner}.${node.label}"
        val notAvailable = ActivityDiagram(
            functionNodeId, title, structure.file, structure.language,
            structure.startLine, structure.endLine, available = false,
            warnings = listOf(
                "The body of this ${structure.language} function could not be found " +
                    "in its syntax tree. Rescan if the file changed."
            )
        )
        val site = extractor.findFunctionSite(structure) ?: return notAvailable
        return buildFrom(functionNodeId, title, site)
    }

    /** Builds a diagram from an already-located function body. */
    fun buildFrom(
        functionNodeId: String,
        title: String,
        site: WalkEvaluator.FunctionSite
    ): ActivityDiagram {
        val structure = site.response
        val blocks = structure.blocks
        // Outgoing call edges are grouped by their source line, so the lambda below can look up
        // what a given line calls.
        val callsByLine = workspace.edgesOf(functionNodeId, outgoing = true)
            .filter { it.type == "call" }
            .groupBy { it.line }
        // The lambda resolves a line to (target id, "owner.label"). Two call edges to the same
        // function on one line collapse to one by id and still yield a target, while two different
        // targets, or none, yield null.
        val walker = DiagramWalker(site.tree, blocks) { line ->
            // the call target of a line, when exactly one function is called on it
            callsByLine[line].orEmpty()
                .mapNotNull { workspace.nodeById(it.to) }
                .distinctBy { it.id }
                .singleOrNull()?.let { target -> target.id to "${target.owner}.${target.label}" }
        }

        // The Start node spans only the function's first line and shows its header cut to 120
        // characters.
        val start = walker.addNode(
            "start", "Start", site.tree.headerText(site.functionNode, 120),
            site.functionNode.startLine(), site.functionNode.startLine()
        )
        // Example: a body like `fun f() = x + 1` is a function_body whose text starts with "=", so
        // its first named child is walked as the returned value rather than as statements.
        val entry = site.bodyNode
        // A container body is walked statement by statement; any other body, or a
        // `function_body` holding `= expr`, is drawn as the value it returns.
        val bodyWalk = when {
            (entry.type() in Interpreter.containerKinds &&
                (entry.type() != "function_body" || !site.tree.text(entry).trimStart().startsWith("="))) ->
                walker.walkSequence(walker.expandChildren(entry))
            else -> walker.walkReturn(entry.takeIf { it.type() == "function_body" }?.firstNamedChild() ?: entry, entry)
        }

        // An empty body yields no walk, so Start connects straight to End.
        if (bodyWalk == null) {
            val end = walker.addNode("end", "End", "", site.functionNode.endLine(), site.functionNode.endLine())
            walker.addEdge(start, end)
        } else {
            walker.addEdge(start, bodyWalk.nodeId)
            // With no open exits, no path reaches the end of the body, so no End node is drawn.
            if (bodyWalk.exits.isNotEmpty()) {
                val end = walker.addNode("end", "End", "", site.functionNode.endLine(), site.functionNode.endLine())
                for (exit in bodyWalk.exits) walker.addEdge(exit.from, end, exit.label, exit.kind)
            }
        }

        // Warnings are de-duplicated because nested walks can add the same message, such as the
        // length warning, more than once.
        return ActivityDiagram(
            functionNodeId, title, structure.file, structure.language,
            structure.startLine, structure.endLine, available = true,
            nodes = walker.nodes, edges = walker.edges,
            warnings = walker.warnings.distinct()
        )
    }

    /** An outgoing edge waiting to find out what it leads to. */
    private data class Exit(val from: String, val label: String = "", val kind: String = "next")

    /**
     * nodeId is where the walked code is entered and exits are its open ends. An empty exits list
     * means no path continues past this code.
     */
    private class BranchResult(val nodeId: String, val exits: List<Exit>)

    /** A `finally` being walked, with the return nodes drawn inside its try. */
    private class FinallyScope(private val node: SyntaxNode, val returnIds: MutableList<String> = mutableListOf())

    /** A loop or switch a break or continue may leave: where continue goes, the exits breaks add, and its label. */
    private class LoopFrame(val targetId: String?,
                            val exits: MutableList<Exit> = mutableListOf(),
                            val labelName: String? = null)

    /**
     * One walker draws one diagram. Its handlers call one another recursively down the tree and
     * share the lists and stacks below.
     */
    private class DiagramWalker(private val source: ParseResult,
                                private val blocks: List<WalkBlock>,
                                private val targetOfLine: (Int) -> Pair<String, String>?) {

        /**
         * Nodes and edges are only ever appended. Their ids are built from the list sizes, so
         * removing an entry would let a later id repeat.
         */
        val nodes = mutableListOf<ActivityNode>()
        val edges = mutableListOf<ActivityEdge>()
        val warnings = mutableListOf<String>()
        /**
         * The innermost loop or switch is last; break and continue search it from the end.
         */
        private val loopStack = ArrayDeque<LoopFrame>()
        /**
         * The innermost finally is last, and only it records the return nodes drawn.
         */
        private val finallyStack = ArrayDeque<FinallyScope>()
        /**
         * Set by a bare label statement and consumed by the next loop or switch through takeLabel.
         * walkSequence also clears it after the next drawn statement.
         */
        private var pendingLabel: String? = null

        /** A label's name without its `@`, `'` or `:` marks. */
        private fun trimLabel(s: String): String = s.trim().trim('@', '\'', ':').trim()

        /** The label of a loop or switch: its own label child, else the one a preceding label statement left pending. */
        private fun takeLabel(node: SyntaxNode): String? {
            val label = node.children().firstOrNull { it.type() == "label" || it.type() == "loop_label" }
                ?.let { source.text(it) }?.let { trimLabel(it) }
            val candidate = label ?: pendingLabel
            // Clearing it here keeps one label from also naming a later loop.
            pendingLabel = null
            return candidate
        }

        fun addNode(kind: String, title: String, detail: String, line: Int, endLine: Int,
                    pair: Pair<String, String>? = null): String {
            // Ids count up from n0, so the tenth node is n9. Titles are cut to 90 characters and
            // details to 140.
            val id = "n${nodes.size}"
            nodes.add(ActivityNode(id, kind, title.take(90), detail.take(140),
                line, endLine, pair?.first, pair?.second))
            return id
        }

        /**
         * Used for return nodes. Each one drawn inside a try with a finally is recorded in the
         * innermost FinallyScope so walkTry can later give it an edge into the finally body.
         */
        private fun addNodeTracked(kind: String, title: String, detail: String, line: Int,
                                   endLine: Int, pair: Pair<String, String>?): String =
            addNode(kind, title, detail, line, endLine, pair).also {
                finallyStack.lastOrNull()?.returnIds?.add(it)
            }

        fun addEdge(from: String, to: String, label: String = "", kind: String = "next") {
            // Edge ids follow the same scheme: e0, e1, and so on.
            edges.add(ActivityEdge("e${edges.size}", from, to, label, kind))
        }

        private fun connectExits(exits: List<Exit>, to: String) {
            for (exit in exits) addEdge(exit.from, to, exit.label, exit.kind)
        }

        /** Two or more outgoing ends meet at one merge node, so a single edge leaves it. */
        private fun mergeExits(exits: List<Exit>, line: Int): List<Exit> {
            // Example: an if/else whose two arms both fall through gives two exits. They meet at a
            // new merge node on the if's last line, and one Exit from the merge is returned. Zero
            // or one exit passes through unchanged.
            if (exits.size <= 1) return exits
            val merge = addNode("merge", "", "", line, line)
            connectExits(exits, merge)
            return listOf(Exit(merge))
        }

        /**
         * Anonymous nodes such as punctuation and keywords are dropped, and nested containers are
         * flattened recursively, so a block inside a block yields its statements directly.
         */
        fun expandChildren(node: SyntaxNode): List<SyntaxNode> = node.children()
            .filter { !it.isAnonymous() }
            .flatMap { if (it.type() in Interpreter.containerKinds) expandChildren(it) else listOf(it) }

        /**
         * A null node gives no statements, which makes walkSequence return null.
         */
        private fun expandStatement(node: SyntaxNode?): List<SyntaxNode> = when {
            node == null -> emptyList()
            node.type() in Interpreter.containerKinds -> expandChildren(node)
            else -> listOf(node)
        }

        /**
         * Falls back to the node itself when it expands to nothing, so a bare expression arm is
         * its own last statement.
         */
        private fun lastStatement(node: SyntaxNode): SyntaxNode =
            expandStatement(node).lastOrNull() ?: node

        /** A returned arm: the statements before its last one in order, then the last one as its return. */
        private fun walkReturnArm(body: SyntaxNode, returnNode: SyntaxNode): BranchResult {
            // Example: an arm `{ log(x); x + 1 }` walks log(x) first, then draws x + 1 as a return
            // node joined after it.
            val before = walkSequence(expandStatement(body).dropLast(1))
            // If an earlier statement already ended every path, the last statement is unreachable
            // and is not drawn as a return.
            if (before != null && before.exits.isEmpty()) return before
            val returned = walkReturn(lastStatement(body), returnNode)
            before?.let { connectExits(it.exits, returned.nodeId) }
            // The arm is entered at its first statement when there is one, else at the return
            // node. Its exits are those of the return.
            return BranchResult(before?.nodeId ?: returned.nodeId, returned.exits)
        }

        private fun nodeHeader(node: SyntaxNode): String =
            source.headerText(node, 140).removeSuffix("{").trim()

        /** The title the walk gave this node's block, else the thrown type or the header. */
        private fun describeNode(node: SyntaxNode, shape: String): String {
            // An action or call shape matches blocks of kind assign, statement or call; every
            // other shape matches only blocks of its own kind. A block matches only when its start
            // and end lines equal the node's.
            val blockKinds = if (shape == "action" || shape == "call") setOf("assign", "statement", "call") else setOf(shape)
            blocks.firstOrNull { it.line == node.startLine() && it.endLine == node.endLine() && it.kind in blockKinds }
                ?.let { return it.title }
            if (shape == "throw") {
                // Example: `throw new IllegalStateException("x")` gives "Throw
                // IllegalStateException", and `raise ValueError` gives "Throw ValueError".
                Regex("""\b(?:throw|raise)\s+(?:new\s+)?([A-Za-z_][\w.]*)""").find(source.text(node))?.groupValues?.get(1)?.let { return "Throw $it" }
            }
            return nodeHeader(node)
        }

        /**
         * Checks every descendant, so a call nested anywhere in the statement makes it a call.
         */
        private fun containsCall(node: SyntaxNode): Boolean =
            node.descendants().any { it.type() in callKinds }

        fun walkSequence(nodes: List<SyntaxNode>): BranchResult? {
            var entry: String? = null
            var exits = listOf<Exit>()
            for ((i, node) in nodes.withIndex()) {
                // The limit counts all nodes drawn so far, including those from nested walks. It
                // is checked only before each statement, so one large nested statement can still
                // go past it.
                if (this.nodes.size > 250) {
                    warnings.add("The function is long; the diagram stops after 250 steps.")
                    break
                }
                // A label statement draws nothing; it only hands its name to the next statement.
                if (node.type() == "label") {
                    pendingLabel = trimLabel(source.text(node))
                    continue
                }
                // Statements that draw nothing, such as pass or empty statements, are skipped and
                // leave entry and exits unchanged.
                val result = walkNode(node) ?: continue
                pendingLabel = null
                // The first drawn statement becomes the entry, and each later one receives the
                // open exits of the one before it.
                if (entry == null) entry = result.nodeId else connectExits(exits, result.nodeId)
                exits = result.exits
                // Example: in [a, return, b] the return leaves no exits, so b is not drawn and the
                // unreachable-code warning is added because b follows it.
                if (exits.isEmpty()) {
                    if (i < nodes.lastIndex) {
                        warnings.add("Code after line ${node.endLine()} cannot be reached on this path and is not drawn.")
                    }
                    break
                }
            }
            // Null when nothing was drawn, which lets callers keep an open exit from their own
            // decision node instead.
            val first = entry ?: return null
            return BranchResult(first, exits)
        }

        /**
         * Picks a handler by node kind. Each handler returns the entry and open exits, or null
         * when nothing is drawn.
         */
        private fun walkNode(node: SyntaxNode): BranchResult? = when (node.type()) {
            "if_statement", "if_expression" -> walkIf(node)
            "guard_statement" -> walkGuard(node)
            "switch_statement", "expression_switch_statement", "type_switch_statement",
            "select_statement", "switch_expression" -> walkSwitch(node)
            "when_expression" -> walkWhen(node, returning = false)
            "match_expression" -> walkMatch(node, returning = false)
            "for_statement", "for_in_statement", "while_statement", "while_expression",
            "enhanced_for_statement", "for_expression" -> {
                // only a while loop puts its condition on the loop node
                val condition = node.childByFieldName("condition")
                    ?.takeIf { node.type() == "while_statement" || node.type() == "while_expression" }
                // A while loop passes its condition field, or, for a while_statement without that
                // field, its first child. Every other loop kind passes null, and walkLoop then
                // picks its edge labels from the node kind.
                if (condition != null) walkLoop(node, condition)
                else walkLoop(node, node.children().firstOrNull().takeIf { node.type() == "while_statement" })
            }
            "loop_expression", "do_while_statement", "repeat_while_statement" -> walkLoop(node, null)
            "do_statement" ->
                if (node.childByFieldName("condition") != null) walkLoop(node, node.childByFieldName("condition"))
                else if (node.children().any { it.type() == "catch_block" }) walkTry(node)
                else walkSequence(expandStatement(node.children().firstOrNull { it.type() in Interpreter.containerKinds }))
            // `expr?` is a try node holding a try_operator: drawn as one action, not as try/catch
            "try_statement", "try_expression" ->
                if (node.children().any { it.type() == "try_operator" }) walkAction(node) else walkTry(node)
            "jump_expression" -> when {
                // Return, throw, break and continue written as one jump_expression are told apart
                // by the leading keyword of the source text.
                source.text(node).trimStart().startsWith("return") -> walkReturn(node.firstNamedChild(), node)
                source.text(node).trimStart().startsWith("throw") -> BranchResult(
                    addNode("throw", describeNode(node, "throw"), nodeHeader(node), node.startLine(), node.endLine()),
                    emptyList())
                source.text(node).trimStart().startsWith("break") -> walkJump(node, isBreak = true)
                source.text(node).trimStart().startsWith("continue") -> walkJump(node, isBreak = false)
                else -> walkAction(node)
            }
            "control_transfer_statement" -> {
                // Uses the same keyword test as jump_expression, except that the returned value
                // comes from the result field.
                val text = source.text(node).trimStart()
                when {
                    text.startsWith("return") -> walkReturn(node.childByFieldName("result"), node)
                    text.startsWith("throw") -> BranchResult(
                        addNode("throw", describeNode(node, "throw"), nodeHeader(node), node.startLine(), node.endLine()),
                        emptyList())
                    text.startsWith("break") -> walkJump(node, isBreak = true)
                    text.startsWith("continue") -> walkJump(node, isBreak = false)
                    else -> walkAction(node)
                }
            }
            "return_statement", "return_expression" ->
                walkReturn(node.firstNamedChild(), node)
            "raise_statement", "throw_statement" -> BranchResult(
                addNode("throw", describeNode(node, "throw"), nodeHeader(node), node.startLine(), node.endLine()),
                emptyList())
            "break_statement", "break_expression" -> walkJump(node, isBreak = true)
            "continue_statement", "continue_expression" -> walkJump(node, isBreak = false)
            "labeled_statement" -> {
                // The label comes from the label field, or else from the first child of a
                // label-like kind. Its name becomes pending so the inner loop or switch adopts it
                // through takeLabel.
                val label = node.childByFieldName("label")
                    ?: node.children().firstOrNull { it.type() == "label_name" ||
                        it.type() == "statement_identifier" || it.type() == "identifier" }
                pendingLabel = label?.let { trimLabel(source.text(it)) }
                // The labeled body is the body field, or else the last named child that is not the
                // label itself.
                val inner = node.childByFieldName("body")
                    ?: node.children().lastOrNull { !it.isAnonymous() && it.type() != "label_name" &&
                        it.type() != "statement_identifier" &&
                        it.type() != "identifier" }
                if (inner == null) walkNode(node) else walkNode(inner)
            }
            "expression_statement" -> {
                val inner = node.firstNamedChild()
                // A control expression used as a statement is branched; anything else is one action.
                if (inner != null && inner.type() in controlKinds) walkNode(inner) ?: walkAction(node)
                else walkAction(node)
            }
            "pass_statement", "empty_statement" -> null
            else -> walkAction(node)
        }

        // ----- one statement, drawn ------------------------------------------------------

        private fun walkAction(node: SyntaxNode): BranchResult {
            // The call target is looked up by the statement's first line only, matching how
            // callsByLine groups its edges.
            val pair = if (containsCall(node)) targetOfLine(node.startLine()) else null
            val shape = if (containsCall(node)) "call" else "action"
            val id = addNode(shape, describeNode(node, shape), nodeHeader(node), node.startLine(), node.endLine(), pair)
            // An action always leaves exactly one open exit, from itself.
            return BranchResult(id, listOf(Exit(id)))
        }

        // ----- branches ------------------------------------------------------------------

        private fun walkIf(node: SyntaxNode): BranchResult {
            // the yes case is the first block that is not the condition
            val consequence = node.childByFieldName("consequence")
                ?: node.children().firstOrNull { it.fieldName() != "condition" && it.type() != "simple_identifier" && it.type() in Interpreter.containerKinds }
                ?: node.children().getOrNull(1)
            // The decision node spans only the if's first line.
            val decision = addNode("decision", "Check ${describeCondition(node, consequence)}",
                nodeHeader(node), node.startLine(), node.startLine())

            val exits = mutableListOf<Exit>()

            // else-if chain and final else come off the alternative, if any
            var alternatives = node.childrenByFieldName("alternative")
            // Three sources are tried in order: the alternative field, the third named child of an
            // if_expression, then the first named child after an `else` token.
            if (alternatives.isEmpty()) {
                // some grammars hang the else off the if node without a field name
                alternatives = listOfNotNull(
                    node.children().filter { it.isNamed() }.getOrNull(2)?.takeIf { it !== consequence && node.type() == "if_expression" }
                )
            }
            if (alternatives.isEmpty()) {
                alternatives = node.children().indexOfFirst { it.type() == "else" }
                    .let { if (it >= 0) listOfNotNull(node.children().drop(it + 1).firstOrNull { c -> c.isNamed() }) else emptyList() }
            }

            // An empty yes branch leaves the decision's own yes exit open, so that path still
            // reaches what follows.
            val yes = walkSequence(expandStatement(consequence))
            if (yes != null) { addEdge(decision, yes.nodeId, "yes", "branch"); exits.addAll(yes.exits) }
            else exits.add(Exit(decision, "yes", "branch"))

            // The else-if chain adds its open exits. With no alternative, it adds a plain "no"
            // exit from the decision.
            exits.addAll(walkElifChain(decision, alternatives))
            return BranchResult(decision, mergeExits(exits, node.endLine()))
        }

        /** The condition text of a branch: its single condition node, else the source between
         *  the keyword and the body. */
        private fun describeCondition(branch: SyntaxNode, braceBody: SyntaxNode?): String {
            // A single condition field, or else the first named child, is used, unless there are
            // several conditions or the node is a value_binding_pattern.
            val conditions = branch.childrenByFieldName("condition")
            val only = (conditions.singleOrNull() ?: branch.children().firstOrNull { it.isNamed() })
                ?.takeIf { conditions.size <= 1 && it.type() != "value_binding_pattern" }
            val raw = only?.let { source.text(it) } ?: run {
                // Otherwise the raw source from the branch start up to its body is taken. For
                // example, `if x > 0 {` gives "x > 0" once the if prefix and the brace are
                // removed.
                val end = braceBody?.startByte() ?: branch.endByte()
                String(source.bytes(), branch.startByte(), end - branch.startByte(), Charsets.UTF_8).trim()
                    .removePrefix("if").removePrefix("guard").removeSuffix("{").trim()
            }
            // Whitespace runs collapse to single spaces and one outer pair of parentheses is
            // removed, so "(a &&\n  b)" becomes "a && b". The result is cut to 70 characters, and
            // a blank one becomes "a condition".
            return raw.replace(Regex("\\s+"), " ").trim().removeSurrounding("(", ")").take(70)
                .ifBlank { "a condition" }
        }

        /**
         * In a guard, the yes case falls through past the statement and the body is drawn on the
         * no branch.
         */
        private fun walkGuard(node: SyntaxNode): BranchResult {
            val body = node.children().lastOrNull { it.type() in Interpreter.containerKinds }
            val elseArm = node.children().firstOrNull { it.type() == "else" }
            val decision = addNode("decision", "Check ${describeCondition(node, elseArm ?: body)}", nodeHeader(node), node.startLine(), node.startLine())
            // The fall-through yes exit is always kept. When the else body ends in a return or
            // throw it adds no exits, leaving the guard with a single exit.
            val fall = mutableListOf(Exit(decision, "yes", "branch"))
            val bail = walkSequence(expandStatement(body))
            if (bail != null) { addEdge(decision, bail.nodeId, "no", "branch"); fall.addAll(bail.exits) }
            else fall.add(Exit(decision, "no", "branch"))
            return BranchResult(decision, mergeExits(fall, node.endLine()))
        }

        /**
         * Walks the alternatives left to right. Each elif_clause becomes a new decision on the
         * previous decision's no edge, and recursion on the rest continues the chain.
         */
        private fun walkElifChain(decision: String, alternatives: List<SyntaxNode>): List<Exit> {
            // When no alternative is left, the last decision's no edge stays open.
            val first = alternatives.firstOrNull() ?: return listOf(Exit(decision, "no", "branch"))
            return when (first.type()) {
                "elif_clause" -> {
                    val condition = first.childByFieldName("condition")?.let { source.text(it).trim().take(70) } ?: "a condition"
                    val conditionNode = addNode("decision", "Check $condition", nodeHeader(first),
                        first.startLine(), first.startLine())
                    addEdge(decision, conditionNode, "no", "branch")
                    val exits = mutableListOf<Exit>()
                    val then = walkSequence(expandStatement(first.childByFieldName("consequence")))
                    if (then != null) { addEdge(conditionNode, then.nodeId, "yes", "branch"); exits.addAll(then.exits) }
                    else exits.add(Exit(conditionNode, "yes", "branch"))
                    exits.addAll(walkElifChain(conditionNode, alternatives.drop(1)))
                    exits
                }
                else -> {
                    // A final else_clause uses its body field or else its children. Any other
                    // alternative, such as a nested if statement, is expanded and walked, which
                    // draws it as its own decision.
                    val body = if (first.type() == "else_clause") first.childByFieldName("body")?.let { expandStatement(it) } ?: expandChildren(first) else expandStatement(first)
                    val then = walkSequence(body)
                    if (then != null) { addEdge(decision, then.nodeId, "no", "branch"); then.exits }
                    else listOf(Exit(decision, "no", "branch"))
                }
            }
        }

        private fun walkWhen(node: SyntaxNode, returning: Boolean): BranchResult {
            val subject = node.firstChildOfType("when_subject")?.let { source.text(it).trim() }
            // With a subject, the title is "Match " plus the subject text; without one it is
            // "Which case?".
            val decision = addNode("decision", subject?.let { "Match $it" } ?: "Which case?",
                nodeHeader(node), node.startLine(), node.startLine())
            val exits = mutableListOf<Exit>()
            var hasElse = false
            for (entry in node.children().filter { it.type() == "when_entry" }) {
                val conditions = entry.children().filter { it.type() == "when_condition" }
                // An entry with no when_condition is the else arm. Otherwise its conditions are
                // joined with ", " and cut to 40 characters, so conditions 1 and 2 give "1, 2".
                val label = if (conditions.isEmpty()) { hasElse = true; "else" }
                else conditions.joinToString(", ") { source.text(it).trim() }.take(40)
                val bodyNodes = entry.firstChildOfType("control_structure_body")
                // Returning mode draws each arm's statements and turns its last one into its own return node.
                val branch = if (returning) bodyNodes?.let { walkReturnArm(it, it) }
                else walkSequence(expandStatement(bodyNodes))
                if (branch != null) { addEdge(decision, branch.nodeId, label, "branch"); exits.addAll(branch.exits) }
                else exits.add(Exit(decision, label, "branch"))
            }
            // Without an else arm, a non-returning when may match nothing, so a "no case" exit is
            // added. Returning mode skips this.
            if (!hasElse && !returning) exits.add(Exit(decision, "no case", "branch"))
            return BranchResult(decision, mergeExits(exits, node.endLine()))
        }

        private fun walkSwitch(node: SyntaxNode): BranchResult {
            // The subject comes from the condition field, then the value field, then the first
            // named child that is not a case (a Go switch without a subject has none).
            val condition = node.childByFieldName("condition") ?: node.childByFieldName("value") ?: node.children().firstOrNull { it.isNamed() && it.type() !in switchKinds }
            // One outer pair of parentheses is removed and the text is cut to 50 characters, so
            // `switch (kind)` gives "Switch on kind". With no subject, the title reads "Switch on
            // a value".
            val subject = condition?.let { source.text(it).trim().removeSurrounding("(", ")").take(50) } ?: "a value"
            val decision = addNode("decision", "Switch on $subject",
                nodeHeader(node), node.startLine(), node.startLine())
            // the cases are either direct children of the switch or sit in its body
            val holder = when {
                // Cases sit directly under the switch when any child is a switch_entry or a case
                // kind. Otherwise they are looked for in the body field or the last child.
                node.children().any { it.type() == "switch_entry" || it.type() in caseKinds } -> node
                else -> node.childByFieldName("body") ?: node.children().lastOrNull()
            }
            // a `break` in a case arm leaves this switch, not the loop around it
            val frame = LoopFrame(loopStack.lastOrNull()?.targetId, labelName = takeLabel(node))
            loopStack.addLast(frame)
            val exits = mutableListOf<Exit>()
            var hasDefault = false
            for (branch in holder?.children().orEmpty().filter { it.type() in switchKinds }) {
                // The label is the case header up to ":" or "->", so `case 3 -> ...` gives "case
                // 3". A blank label becomes "case".
                var label = source.headerText(branch, 40).substringBefore(":").substringBefore("->").trim()
                if (label.isBlank()) label = "case"
                if (label.startsWith("default")) hasDefault = true
                // The case's own label, pattern, value, type and communication parts are dropped,
                // leaving only its statements, with nested containers flattened.
                val bodyNodes = branch.children().filter {
                    !it.isAnonymous() && it.type() !in setOf("switch_label", "case", "default",
                        "switch_pattern", "default_keyword") &&
                        it.fieldName() != "value" && it.fieldName() != "type" && it.fieldName() != "communication"
                }.flatMap { if (it.type() in Interpreter.containerKinds) expandChildren(it) else listOf(it) }
                val walked = walkSequence(bodyNodes)
                if (walked != null) { addEdge(decision, walked.nodeId, label, "branch"); exits.addAll(walked.exits) }
                else exits.add(Exit(decision, label, "branch"))
            }
            // Popped before the no-default exit and the merge, so the frame is visible only to the
            // case bodies.
            loopStack.removeLast()
            if (!hasDefault) exits.add(Exit(decision, "no case", "branch"))
            // Breaks collected in the frame join the case exits at the merge.
            return BranchResult(decision, mergeExits(exits + frame.exits, node.endLine()))
        }

        private fun walkMatch(node: SyntaxNode, returning: Boolean): BranchResult {
            val subject = node.childByFieldName("value")?.let { source.text(it).trim().take(50) } ?: "a value"
            val decision = addNode("decision", "Match $subject", nodeHeader(node), node.startLine(), node.startLine())
            val exits = mutableListOf<Exit>()
            val body = node.childByFieldName("body") ?: node.children().lastOrNull()
            for (arm in body?.children().orEmpty().filter { it.type() == "match_arm" }) {
                val pattern = arm.childByFieldName("pattern")
                    ?.let { source.text(it).replace(Regex("\\s+"), " ").trim().take(40) } ?: "case"
                // The arm's result is its value field, or else its last named child that is not
                // the pattern.
                val value = arm.childByFieldName("value") ?: arm.children().lastOrNull { !it.isAnonymous() && it.fieldName() != "pattern" }
                val branch = when {
                    value == null -> null
                    // In returning mode a block arm draws its statements and returns its last one.
                    returning -> walkReturnArm(value, value)
                    // A block arm is walked statement by statement; any other value is walked as a
                    // single node.
                    value.type() in Interpreter.containerKinds -> walkSequence(expandChildren(value))
                    else -> walkNode(value)
                }
                if (branch != null) { addEdge(decision, branch.nodeId, pattern, "branch"); exits.addAll(branch.exits) }
                else exits.add(Exit(decision, pattern, "branch"))
            }
            return BranchResult(decision, mergeExits(exits, node.endLine()))
        }

        // ----- loops ---------------------------------------------------------------------

        private fun walkLoop(node: SyntaxNode, condition: SyntaxNode?): BranchResult {
            val header = nodeHeader(node)
            val loopLabel = takeLabel(node)
            // Uses the title of a loop block starting on the same line when there is one, else the
            // header.
            val title = blocks.firstOrNull { it.line == node.startLine() && it.kind == "loop" }?.title ?: header
            val decision = addNode("loop", title, header, node.startLine(), node.startLine())
            // The loop node is the frame's target, so a continue draws a jump straight back to it.
            val frame = LoopFrame(decision, labelName = loopLabel)
            loopStack.addLast(frame)
            val body = node.childByFieldName("body") ?: node.firstChildOfType("control_structure_body")
                ?: node.children().lastOrNull { it.type() in Interpreter.containerKinds || it.fieldName() == "body" }
            val bodyWalk = walkSequence(expandStatement(body))
            // Popped right after the body, so breaks and continues after the loop do not find it.
            loopStack.removeLast()

            // Condition-driven loops label their edges yes and no. Other loops, such as for-each
            // loops, use each and done.
            val conditionLabel = if (condition != null || node.type() == "do_while_statement"
                || node.type() == "repeat_while_statement" || node.childByFieldName("condition") != null) "yes" else "each"
            // `loop_expression`, and a `for_statement` holding nothing but a block, loop forever:
            // only their breaks leave them
            val infinite = node.type() == "loop_expression" ||
                (node.type() == "for_statement" && node.children().filter { !it.isAnonymous() }.all { it.type() == "block" })
            if (bodyWalk != null) {
                // the loop node leads into the body
                addEdge(decision, bodyWalk.nodeId, if (infinite) "repeat" else conditionLabel, "branch")
                // Every open end of the body, such as the last statement of an iteration, returns
                // to the loop node as a back edge.
                for (exit in bodyWalk.exits) addEdge(exit.from, decision, exit.label, "back")
            }
            // Breaks are the only exits of an infinite loop. Without a break the loop leaves
            // nothing open, and code after it is reported as unreachable.
            if (infinite) return BranchResult(decision, frame.exits.toList())
            val loopExit = Exit(decision, if (conditionLabel == "yes") "no" else "done", "branch")
            // Example: a while loop containing one break exits both on "no" from the loop node and
            // from the break's jump node.
            return BranchResult(decision, listOf(loopExit) + frame.exits)
        }

        private fun walkJump(node: SyntaxNode, isBreak: Boolean): BranchResult {
            val labelKinds = setOf("label", "label_name", "statement_identifier", "loop_label")
            // The label name comes from a label-like child or a label field. A bare identifier
            // counts only under break_statement or continue_statement.
            val name = node.children().firstOrNull { it.type() in labelKinds || it.fieldName() == "label" }
                ?.let { trimLabel(source.text(it)) }
                ?: node.children().firstOrNull { it.type() == "identifier" &&
                    (node.type() == "break_statement" || node.type() == "continue_statement") }
                    ?.let { trimLabel(source.text(it)) }
            val label = if (isBreak) "break" else "continue"
            // Example: `break outer` gives the node title "break outer".
            val id = addNode("jump", label + (name?.let { " $it" } ?: ""),
                nodeHeader(node), node.startLine(), node.endLine())
            val target = when {
                // A named jump finds the innermost frame with that label; an unnamed jump takes
                // the innermost frame.
                name != null -> loopStack.findLast { it.labelName == name }
                else -> loopStack.lastOrNull()
            }
            when {
                target == null && name != null ->
                    warnings.add("`${nodeHeader(node)}` at line ${node.startLine()} names a label no loop around it has.")
                target == null ->
                    warnings.add("`${nodeHeader(node)}` at line ${node.startLine()} has no loop around it here.")
                // A break leaves an exit on its frame, which is picked up when that loop or switch
                // finishes. A continue draws a jump edge straight to the frame's loop node.
                isBreak -> target.exits.add(Exit(id, kind = "jump"))
                target.targetId != null -> addEdge(id, target.targetId, kind = "jump")
            }
            // A jump leaves no open exits, so statements after it in the same sequence are not
            // drawn.
            return BranchResult(id, listOf())
        }

        // ----- try -----------------------------------------------------------------------

        private fun walkTry(node: SyntaxNode): BranchResult {
            // The try node spans only its first line.
            val tryId = addNode("try", "Try", nodeHeader(node), node.startLine(), node.startLine())
            val exits = mutableListOf<Exit>()

            val finallyClause = node.children().firstOrNull {
                it.type() == "finally_clause" || it.type() == "finally_block" }
            val finallyScope = finallyClause?.let { FinallyScope(it) }
            // a `return` in the try or a handler still runs `finally`, so the returns drawn
            // below are recorded to gain an edge into it
            if (finallyScope != null) finallyStack.addLast(finallyScope)
            // The protected body is the body field, or else the first container child.
            val tryWalk = walkSequence(expandStatement(node.childByFieldName("body") ?: node.children().firstOrNull { it.type() in Interpreter.containerKinds }))
            if (tryWalk != null) { addEdge(tryId, tryWalk.nodeId, "ok", "branch"); exits.addAll(tryWalk.exits) }
            else exits.add(Exit(tryId, "ok", "branch"))

            // Each handler hangs off the try node. Its edge is labelled with the clause header cut
            // to 50 characters, such as "catch (IOException e)".
            for (clause in node.children().filter {
                it.type() == "catch_clause" || it.type() == "except_clause" || it.type() == "catch_block" }) {
                val caught = source.headerText(clause, 50).removeSuffix("{").trim()
                val handler = walkSequence(expandStatement(clause.childByFieldName("body") ?: clause.children().lastOrNull { it.type() in Interpreter.containerKinds }))
                if (handler != null) { addEdge(tryId, handler.nodeId, caught, "branch"); exits.addAll(handler.exits) }
                else exits.add(Exit(tryId, caught, "branch"))
            }
            // Popped before the finally body is walked, so returns inside the finally body itself
            // are not recorded in this try's scope.
            if (finallyScope != null) finallyStack.removeLast()

            // a `finally` block runs after whatever happened — route each exit into it
            var outExits = mergeExits(exits, node.endLine())
            if (finallyClause != null) {
                val finallyBody = expandStatement(
                    finallyClause.children().lastOrNull { it.type() in Interpreter.containerKinds } ?: finallyClause)
                val walked = walkSequence(finallyBody)
                if (walked != null) {
                    // If the finally body draws nothing, the merged exits pass through unchanged.
                    connectExits(outExits, walked.nodeId)
                    outExits = walked.exits
                }
                // each return drawn inside try or catch runs a second drawing of the
                // finally body, which then finishes the return
                if (finallyScope != null && finallyScope.returnIds.isNotEmpty()) {
                    // The recorded returns get their own drawing of the finally body, which keeps
                    // the return path apart from the normal path.
                    val finallyWalk = walkSequence(finallyBody)
                    if (finallyWalk != null) {
                        for (returnId in finallyScope.returnIds) addEdge(returnId, finallyWalk.nodeId, "finally", "jump")
                        if (finallyWalk.exits.isNotEmpty()) {
                            // Tracked, so if this try sits inside another try with a finally, the
                            // finish node in turn gains an edge into that outer finally.
                            val finish = addNodeTracked("return", "Finish returning", "",
                                finallyClause.endLine(), finallyClause.endLine(), null)
                            connectExits(finallyWalk.exits, finish)
                        }
                    }
                }
            }
            return BranchResult(tryId, outExits)
        }

        /**
         * Always returns empty exits, because a return ends its path; this includes each arm of a
         * returned when, match or if/else.
         */
        fun walkReturn(valueNode: SyntaxNode?, returnNode: SyntaxNode): BranchResult {
            // a returned when, match or if/else is drawn as its branches, each ending in its own return
            if (valueNode != null) {
                when (valueNode.type()) {
                    "when_expression" -> return walkWhen(valueNode, returning = true)
                    "match_expression" -> return walkMatch(valueNode, returning = true)
                }
                // Only an if_expression with an else, shown by an alternative field or a third
                // named child, is split into returning arms.
                if (valueNode.type() == "if_expression" &&
                    (valueNode.childrenByFieldName("alternative").isNotEmpty() || valueNode.children().count { it.isNamed() } >= 3)) {
                    val condExpr = valueNode.childByFieldName("condition") ?: valueNode.children().first { it.isNamed() }
                    val decision = addNode("decision", "Check ${source.text(condExpr).trim().removeSurrounding("(", ")").take(70)}", nodeHeader(valueNode), valueNode.startLine(), valueNode.startLine())
                    val consequenceNode = valueNode.childByFieldName("consequence")
                    val thenNode = consequenceNode ?: valueNode.children().filter { it.isNamed() }.getOrNull(1)
                    val elseNode = valueNode.childByFieldName("alternative") ?: valueNode.children().filter { it.isNamed() }.getOrNull(2)
                    // A missing arm becomes a bare "Return" node.
                    val thenWalk = thenNode?.let { walkReturnArm(it, valueNode) } ?: walkReturn(null, valueNode)
                    val elseWalk = elseNode?.let { walkReturnArm(it, valueNode) } ?: walkReturn(null, valueNode)
                    addEdge(decision, thenWalk.nodeId, "yes", "branch")
                    addEdge(decision, elseWalk.nodeId, "no", "branch")
                    return BranchResult(decision, exits = emptyList())
                }
            }
            val value = valueNode?.let { source.text(it).replace(Regex("\\s+"), " ").trim() }
            // Example: `return a  +  b` gives the title "Return a + b". The value is cut to 60
            // characters, and a missing or blank value gives just "Return".
            val title = if (value.isNullOrBlank()) "Return" else "Return ${value.take(60)}"
            // The detail is the return statement's header, or the value text when that header is
            // blank.
            val detail = nodeHeader(returnNode).ifBlank { value.orEmpty() }
            val pair = valueNode?.takeIf { containsCall(it) }?.let { targetOfLine(it.startLine()) }
            // The node spans the value's lines when there is a value, else the return statement's
            // lines.
            val id = addNodeTracked("return", title, detail, valueNode?.startLine() ?: returnNode.startLine(), valueNode?.endLine() ?: returnNode.endLine(), pair)
            return BranchResult(id, listOf())
        }
    }

    private companion object {
        /** Syntax-node kinds that make a statement a call. */
        val callKinds = setOf("call_expression", "method_invocation", "call",
            "object_creation_expression", "new_expression")
        /** Case arms inside a switch. */
        val switchKinds = setOf("switch_block_statement_group", "switch_rule",
            "switch_case", "switch_default", "case_clause", "switch_entry",
            "expression_case", "type_case", "default_case", "communication_case")
        /** Case kinds that may sit directly under a switch node. */
        val caseKinds = setOf("expression_case", "type_case", "default_case",
            "communication_case")
        /** Control entries spelled as expressions, branched only in statement context. */
        val controlKinds = setOf("if_expression", "when_expression", "switch_expression",
            "match_expression", "loop_expression", "while_expression", "for_expression",
            "return_expression", "break_expression", "continue_expression")
    }
}
