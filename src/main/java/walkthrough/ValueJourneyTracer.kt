package walkthrough

import com.altatix.client.response.JourneyUse
import com.altatix.client.response.ValueJourney

/**
 * Follows one value through a function, and from there one function at a time across the call graph.
 *
 * Within a function it walks the subtree containing each use of the name up to the statement that
 * holds it, and classifies that statement: passed to a call, returned, read as part of a condition,
 * assigned to something new, or borrowed as a receiver. Passing to a call is the useful case — the
 * call edges already say which function is meant, so the follow continues exactly when the index
 * agrees, otherwise it stops and says the target could not be resolved.
 */
class ValueJourneyTracer(private val source: CodeRepository) {

    /** The value follows into the complete body of the source at [symbolId] and is tracked under [name]. */
    fun follow(symbolId: String, name: String): ValueJourney? =
        followDepth(symbolId, name.trim(), 0, FollowState())

    /**
     * @param functions how many function bodies one request may open; [visited] guards against
     *   recursion revisiting the same (function, name).
     */
    private class FollowState(var functions: Int = 20, val visited: MutableSet<String> = LinkedHashSet())

    private fun followDepth(symbolId: String, name: String, depth: Int, state: FollowState): ValueJourney? {
        // The visited check runs first, so a repeated (function, name) pair returns null without
        // spending budget. With a budget of 20, the twenty-first body opened returns null. The
        // pair also stops assignment cycles such as `a = b; b = a` in one function.
        if (!state.visited.add("$symbolId|$name") || --state.functions < 0) return null
        val response = source.structureOf(symbolId) ?: return null
        val node = source.nodeById(symbolId) ?: return null
        // An unsupported language still yields a journey with one explanatory use, so the caller
        // can tell it apart from a missing symbol, which is null.
        val dialect = WalkEvaluator.dialectOf(response.language)
            ?: return ValueJourney(
                symbolId, "${node.owner}.${node.label}", response.file, name, response.startLine,
                listOf(JourneyUse(response.startLine, "read", "",
                    "Following values is supported for Kotlin, Java, TypeScript, JavaScript and Python.")),
            )
        val context = walker.buildContext(response, dialect) ?: return null
        val tree = context.tree
        val edges = source.edgesOf(symbolId, outgoing = true)
        // A node's text as a plain access path: safe calls and non-null assertions dropped.
        val text: (SyntaxNode) -> String = {
            Interpreter.normalizeExpression(tree.text(it)).replace("?.", ".").replace("!!", "")
        }

        fun useAt(identifier: SyntaxNode): JourneyUse? {
            // The statement is the ancestor sitting directly in a block or in the body itself.
            // When no ancestor qualifies, the identifier stands in for it.
            val statement = generateSequence(identifier) { it.parent }
                .firstOrNull { it.parent?.type in Interpreter.blockTypes() || it.parent === context.bodyNode }
                ?: identifier
            val line = identifier.line
            val snippet = tree.snippet(statement, 120)

            // The identifier is the name being declared here, not a use of the value.
            val onTheAssignedTarget = identifier.parent?.let {
                // `&&` binds tighter than `||`. Declarations and parameters match unless the
                // identifier is their value. A `variable_declarator` matches only when the
                // identifier is its name, so in `val x = name` the `name` still counts as a use.
                it.type in setOf("variable_declaration", "parameter", "formal_parameter", "required_parameter", "variable_declarator") &&
                    it.childByField("value") !== identifier &&
                    it.type != "variable_declarator" ||
                    it.type == "variable_declarator" && it.childByField("name") === identifier
            } ?: false
            // Declarations are dropped from the list through `mapNotNull` below.
            if (onTheAssignedTarget) return null

            // The argument of the nearest enclosing call within the statement — `list.add(value)`
            // passes value to add's parameter.
            val atArgument = generateSequence(identifier) { it.parent }
                .takeWhile { it !== statement.parent }
                .firstOrNull { it.parent?.type in argumentListTypes }
            if (atArgument != null) {
                val argumentList = atArgument.parent!!
                // Kotlin wraps `value_arguments` in `call_suffix`, so the call expression sits one
                // level higher.
                val call = argumentList.parent?.let { if (it.type == "call_suffix") it.parent else it }
                    ?: return JourneyUse(line, "read", snippet)
                // Punctuation and keyword arguments are left out so the index lines up with
                // parameter order. In `f(a, b)` the children are `(`, `a`, `,`, `b`, `)`, which
                // gives `b` index 1.
                val argumentIndex = argumentList.children
                    .filter { !it.isAnonymous && it.type != "keyword_argument" }
                    .indexOf(atArgument)
                val calleeName = calleeName(call, tree)
                val viaEdge = edges
                    .filter { it.type == "call" && it.line == call.line }
                    .mapNotNull { source.nodeById(it.to) }
                    .filter { it.label.substringBefore('(') == calleeName }
                    .distinctBy { it.id }
                // Both zero and several matching call edges on this line count as unresolved. The
                // follow continues only when exactly one function is meant.
                val target = viaEdge.singleOrNull() ?: return JourneyUse(
                    line, "passed", snippet,
                    "Passed to `$calleeName()`, which the index does not link to a function here.",
                    onUnresolvedCall = true,
                )
                // When the target has no parameter at this position, the use is reported by its
                // 1-based argument number and is not followed.
                val parameter = source.structureOf(target.id)?.parameters?.getOrNull(argumentIndex)?.name
                if (parameter != null) {
                    return JourneyUse(
                        line, "passed", snippet,
                        "Passed to `${target.owner}.${target.label}` as `$parameter`.",
                        onward = if (depth < MAX_DEPTH) followDepth(target.id, parameter, depth + 1, state) else null,
                    )
                }
                return JourneyUse(
                    line, "passed", snippet,
                    "Passed to `${target.owner}.${target.label}` (argument ${argumentIndex + 1}).",
                )
            }

            // A Kotlin `= expr` body has no return statement, so any use in it counts as returned.
            val bodyIsBlock = context.bodyNode.type in Interpreter.blockTypes() &&
                (context.bodyNode.type != "function_body" || !tree.text(context.bodyNode).trimStart().startsWith("="))
            val returned = generateSequence(identifier) { it.parent }
                .takeWhile { it !== context.bodyNode }
                .any { it.type == "return_statement" || (it.type == "jump_expression" && tree.text(it).trimStart().startsWith("return")) }
            if (returned || !bodyIsBlock) {
                val sites = source.referencesOf(context.response.symbolId)?.sites ?: emptyList()
                // Only the first call site that stores the result is followed. The others are only
                // counted in the message.
                val caller = sites.firstOrNull { it.storedIn != null }
                val onward = if (caller != null && depth < MAX_DEPTH)
                    // `storedIn` is non-null here because of the filter above.
                    followDepth(caller.callerId, caller.storedIn!!, depth + 1, state) else null
                return JourneyUse(
                    line, "returned", snippet,
                    if (sites.isEmpty()) "Returned. Nothing in the index calls this function."
                    else if (caller != null) "Returned to ${sites.size} caller${if (sites.size == 1) "" else "s"}; `${caller.caller}` keeps it as `${caller.storedIn}`."
                    else "Returned to ${sites.size} caller${if (sites.size == 1) "" else "s"}, which use it without storing it.",
                    onward = onward,
                )
            }
            // This is the child of the statement on the path down to the identifier. It is null
            // when the identifier is the statement itself.
            val owningStatement = generateSequence(identifier) { it.parent }
                .takeWhile { it !== statement }.lastOrNull()
            // A use in the condition of an `if`, `while` or `when`.
            val insideCondition = statement.type in setOf("if_expression", "if_statement", "while_statement", "when_expression") &&
                owningStatement != null &&
                (owningStatement.fieldName == "condition" || owningStatement.fieldName == null) &&
                owningStatement !== statement.childByField("consequence") &&
                statement.children.firstOrNull { !it.isAnonymous } === owningStatement ||
                owningStatement != null && statement.childByField("condition") === owningStatement
            if (insideCondition) {
                return JourneyUse(line, "condition", snippet, "Decides `${tree.snippet(statement, 60)}`.")
            }

            // A local that is assigned here now points at that value. Once it is in a name of its
            // own, the original name's journey is over and this one starts.
            val assigned = when (statement.type) {
                "expression_statement", "assignment" ->
                    (statement.childByField("left") ?: statement.firstNamedChild()?.let { it.childByField("left") ?: it.takeIf { statement.type == "assignment" } })?.let { tree.text(it) }
                "property_declaration" -> statement.childOfTypes("variable_declaration")?.let { tree.text(it.children.first()) }
                "variable_declaration", "lexical_declaration", "local_variable_declaration" ->
                    statement.children.find { it.type == "variable_declarator" }?.childByField("name")?.let { tree.text(it) }
                else -> null
            }?.trim()?.takeIf { it != name }
            // The new name is traced in the same function one level deeper.
            if (assigned != null) {
                val onward = if (depth < MAX_DEPTH) followDepth(context.response.symbolId, assigned, depth + 1, state) else null
                return JourneyUse(line, "derived", snippet, "Flows into `$assigned`.", onward)
            }

            // Only the receiver of the access itself — `name.m` or `name.f()`.
            val immediate = identifier.parent
            // Only the first child counts, so `name.f()` is a receiver use. In `a.f(name)` the use
            // is already handled as an argument.
            if (immediate != null && (immediate.type in WalkEvaluator.MEMBER_ACCESS_TYPES || immediate.type == "method_invocation") &&
                immediate.children.firstOrNull() === identifier) {
                return JourneyUse(
                    line, "receiver", snippet,
                    "A method or field is read from it: `${tree.snippet(immediate, 60)}`.",
                )
            }
            return JourneyUse(line, "read", snippet)
        }

        // A dotted name matches whole member-access expressions after normalising, so `a?.b!!.c`
        // matches `a.b.c`. Results are deduplicated per line, kind and text, then sorted and
        // capped at 40.
        val uses = context.bodyNode.descendants()
            .filter { candidate ->
                if (name.contains('.')) {
                    candidate.type in WalkEvaluator.MEMBER_ACCESS_TYPES && text(candidate) == name
                } else {
                    // In `other.name` the member name is excluded, so only the value itself
                    // matches.
                    candidate.type in setOf("simple_identifier", "identifier") &&
                        tree.text(candidate) == name && !isMemberAccessName(candidate)
                }
            }
            .mapNotNull(::useAt)
            .distinctBy { "${it.line}|${it.kind}|${it.text}" }
            .sortedBy { it.line }
            .take(MAX_USES)
            .toList()
        return ValueJourney(symbolId, "${node.owner}.${node.label}", response.file, name, response.startLine, uses)
    }

    // Whether the identifier is the accessed member's name rather than a value of its own.
    private fun isMemberAccessName(identifier: SyntaxNode): Boolean {
        val parent = identifier.parent ?: return false
        return parent.type == "navigation_suffix" ||
            parent.type == "field_access" && parent.childByField("field") === identifier ||
            parent.type == "member_expression" && parent.childByField("property") === identifier ||
            parent.type == "attribute" && parent.childByField("attribute") === identifier ||
            parent.type == "method_invocation" && parent.childByField("name") === identifier
    }

    // The last segment of the callee — `this.finder.go(x)` is `go`, not the whole path, because the
    // called function is identified by its name alone.
    private fun calleeName(call: SyntaxNode, tree: ParseResult): String {
        // Without a callee node, the whole call text is used as the name.
        val callee = (when (call.type) {
            "method_invocation" -> call.childByField("name")
            "new_expression", "object_creation_expression" -> call.childByField("type") ?: call.childByField("constructor")
            else -> call.childByField("function") ?: call.children.firstOrNull()
        }) ?: return tree.text(call)
        val lastSegment = when (callee.type) {
            "attribute" -> callee.childByField("attribute") ?: callee
            "member_expression" -> callee.childByField("property") ?: callee
            "navigation_expression" -> callee.children.last().children.lastOrNull() ?: callee.children.last()
            else -> callee
        }
        return tree.text(lastSegment).trim()
    }

    companion object {
        /**
         * Onward follows happen only below depth 3, so at most three hops leave the starting
         * function.
         */
        private const val MAX_DEPTH = 3
        private const val MAX_USES = 40
        /** The node kinds that can hold the arguments of a call. */
        private val argumentListTypes = setOf("value_arguments", "argument_list", "arguments")
    }

    private val walker = WalkEvaluator(source)
}
