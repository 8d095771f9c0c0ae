package walkthrough

import com.altatix.walkthrough.eval.Value

// Per-language handlers, registered under the syntax node type they handle
// (e.g. "for_statement"). Lookups that find nothing here fall back to the
// parent registry.
abstract class HandlerRegistry {
    /**
     * Keyed by syntax node type. Registering the same type again replaces its earlier handler.
     */
    private val statementHandlers = HashMap<String, (Interpreter, SyntaxNode) -> Unit>()
    private val expressionHandlers = HashMap<String, (Interpreter, SyntaxNode) -> Value?>()

    /**
     * One handler can be registered under several node types at once.
     */
    protected fun registerStatement(vararg names: String, fn: (Interpreter, SyntaxNode) -> Unit) {
        for (n in names) statementHandlers[n] = fn
    }
    protected fun registerExpression(vararg names: String, fn: (Interpreter, SyntaxNode) -> Value?) {
        for (n in names) expressionHandlers[n] = fn
    }

    // Registry consulted when this one has no handler for a node type.
    protected open fun getParentRegistry(): HandlerRegistry? = parent
    protected open val parent: HandlerRegistry? get() = NodeTypeRules

    /**
     * A handler registered here shadows the parent's handler for the same type. Otherwise the
     * search walks up the parent chain and yields null at its end.
     */
    fun findStatementHandler(type: String): ((Interpreter, SyntaxNode) -> Unit)? =
        statementHandlers[type] ?: getParentRegistry()?.findStatementHandler(type)
    fun findExpressionHandler(type: String): ((Interpreter, SyntaxNode) -> Value?)? =
        expressionHandlers[type] ?: getParentRegistry()?.findExpressionHandler(type)

    // ── identity access ────────────────────────────────────────────────────────
    // Returns a predefined-constant value for a bare identifier (None, nil, null,
    // undefined, etc.), or null if `name` isn't a registered constant and should
    // fall through to variable lookup.
    open fun lookupConstant(name: String): Value? = null

    // ── grammar metadata ───────────────────────────────────────────────────────
    // Standard-library module names available to this language.
    open val modules: Set<String>
        get() = emptySet()

    // Whether this registry is enabled.
    open val isEnabled = false

    // ── per-language dispatch hooks ────────────────────────────────────────────

    // Whether a child node should participate in generic structural dispatch.
    // Returning null drops the child; the default drops nodes whose type is in
    // [Interpreter.skippedNodeTypes].
    open fun filterNode(interpreter: Interpreter, child: SyntaxNode): SyntaxNode? =
        if (child.type !in Interpreter.skippedNodeTypes) child else null

    // Split a node into positional argument nodes + an optional unpack-source
    // node (*x / **odict), for the callee dispatch and variadic binding.
    // Returns null to fall back to the generic arguments walk.
    open fun splitArguments(interpreter: Interpreter, argsNode: SyntaxNode): Pair<List<SyntaxNode>, SyntaxNode?>? = null

    // How to invoke a callee: name, optional receiver/object, and argument
    // nodes. Returns null if the callee expression isn't understood.
    open fun parseCall(interpreter: Interpreter, calleeNode: SyntaxNode): CallSpec? {
        // Uses the "function" child, else the first child, and returns null only when there is
        // neither. Arguments come from the "arguments" child and are empty if it is absent.
        val function = calleeNode.child("function") ?: calleeNode.children.firstOrNull() ?: return null
        return CallSpec(interpreter.text(function).trim(), null, namedChildren(calleeNode.child("arguments")))
    }

    // A keyword/named argument, or null if `arg` isn't one.
    open fun parseKeywordArg(interpreter: Interpreter, arg: SyntaxNode): TypedBinding? = null

    // The node a function body runs from (e.g. the expression of `= expr`); the default is the node itself.
    open fun resolveBodyNode(interpreter: Interpreter, node: SyntaxNode): SyntaxNode? = node

    // A lambda literal as a bundle; the default reads it as [evaluateBundle] does.
    open fun evalLambda(interpreter: Interpreter, node: SyntaxNode): Value.Bundle = evaluateBundle(interpreter, node)

    // A block's leading statements and its tail expression (the block's value), or null when it has none.
    open fun splitTailStatement(interpreter: Interpreter, node: SyntaxNode): Pair<List<SyntaxNode>, SyntaxNode>? = null

    // Evaluates a node into a bundle using the interpreter's default handling.
    open fun evaluateBundle(interpreter: Interpreter, node: SyntaxNode): Value.Bundle =
        interpreter.evaluateBundle(node)

    // Apply a language-specific binary operator. Returns null when the op isn't
    // handled here, deferring to the generic dispatcher.
    open fun applyBinaryOperator(interpreter: Interpreter, op: String, left: Value, right: Value, node: SyntaxNode): Value? = null

    /**
     * Returns null when the operator isn't handled here, deferring to the generic dispatcher as
     * applyBinaryOperator does.
     */
    open fun applyUnaryOperator(interpreter: Interpreter, op: String, operand: Value): Value? = null

    // The default reading of a call node's argument list: its non-punctuation children.
    protected fun namedChildren(node: SyntaxNode?): List<SyntaxNode> =
        (node?.children ?: emptyList()).filterNot { it.isAnonymous() }
}
