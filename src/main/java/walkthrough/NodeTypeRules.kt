/*
 * Maps tree-sitter node type names from several grammars to handlers that either run a node for
 * its effects or evaluate it to a Value. Every rule is registered in the init block, and each
 * handler finds the children it needs and hands them to an Interpreter method. Children are found
 * by field name first, then by position among named children, because grammars differ in which
 * fields they set. Some type names are registered both as statements and as expressions, so which
 * handler runs depends on which kind of rule the interpreter asks for.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * A static fallback rule registry keyed by tree-sitter node type.
 *
 * It has no parent registry. Statement rules run a node for its effects; expression rules
 * evaluate a node to a [Value].
 */
object NodeTypeRules : HandlerRegistry() {

    /**
     * Null means no other registry is consulted from here.
     */
    override val parent: HandlerRegistry? = null

    /**
     * Runs once, when the object is first accessed, so every rule exists before any lookup.
     * "expression_statement", "if_expression", "update_expression" and "postfix_expression" each
     * get both a statement rule and an expression rule. "prefix_expression" goes to evalUpdate as
     * a statement but to evalUnary as an expression.
     */
    init {
        // Root node types: run their children as a statement list.
        registerStatement(*Interpreter.rootNodeTypes().toTypedArray()) { interp, node -> evalRoot(interp, node) }

        // Unwrap expression-statement wrappers and run the inner node.
        registerStatement("expression_statement") { interp, node -> evalExpressionStatement(interp, node) }

        // if / while — registered as statements so they run in statement position …
        registerStatement("if_statement", "if_expression") { interp, node -> evalIf(interp, node) }
        // The loop itself and its signals run inside interp.runWhile.
        registerStatement("while_statement") { interp, node -> evalWhile(interp, node) }

        // Flow-control signals.
        registerStatement("return_statement") { interp, node -> evalReturn(interp, node) }
        // A throw with no operand raises a generic Obj("Exception"), as evalThrow shows.
        registerStatement("throw_statement") { interp, node -> evalThrow(interp, node) }
        // Any label text is not read here; only the node is passed on.
        registerStatement("break_statement") { interp, node -> evalBreak(interp, node) }
        registerStatement("continue_statement") { interp, node -> evalContinue(interp, node) }

        // Empty placeholder statements produced by a parser for a blank/pass statement.
        registerStatement("empty_statement", "pass_statement") { _, _ -> }

        // try/catch/finally.
        registerStatement("try_statement") { interp, node -> evalTry(interp, node) }

        // Labels — delegate the labeled body.
        registerStatement("labeled_statement") { interp, node -> evalLabeled(interp, node) }

        // Assignment / augmented assignment.
        registerStatement("assignment", "assignment_expression",
            "augmented_assignment_expression", "augmented_assignment", "compound_assignment_expr") { interp, node ->
            evalAssignment(interp, node)
        }

        // Update expressions (i++, --j) in statement position.
        registerStatement("update_expression", "postfix_expression", "prefix_expression") { interp, node ->
            evalUpdate(interp, node)
        }

        // ── Expressions ──────────────────────────────────────────────────

        registerExpression("parenthesized_expression", "expression_statement") { interp, node ->
            evalParenthesized(interp, node)
        }

        // Receivers such as "this" and "self" resolve through the same lookup as plain names.
        registerExpression("identifier", "simple_identifier", "this", "self", "this_expression") { interp, node ->
            evalIdentifier(interp, node)
        }

        // Number formats such as hex, long or float are not told apart here; the node's text goes
        // to interp.parseNumber.
        registerExpression(
            "integer_literal", "decimal_integer_literal", "hex_integer_literal",
            "long_literal", "number", "integer", "float", "real_literal",
            "decimal_floating_point_literal", "int_literal", "float_literal", "negative_literal",
        ) { interp, node -> evalNumber(interp, node) }

        // Only text equal to "true" after trimming and lowercasing gives true, so "True" is true
        // and any other text is false.
        registerExpression("true", "false", "boolean_literal") { interp, node ->
            evalBoolean(interp, node)
        }

        // Every null-like spelling yields the single Value.NullValue.
        registerExpression("null", "null_literal", "none", "undefined", "nil") { interp, node ->
            evalNull(interp, node)
        }

        // Quoting, escapes and templates are handled inside interp.stringLiteral; this rule only
        // routes the node.
        registerExpression(
            "string", "string_literal", "raw_string_literal", "character_literal",
            "char_literal", "rune_literal", "interpreted_string_literal", "template_string",
            "line_string_literal", "multi_line_string_literal", "concatenated_string",
        ) { interp, node -> evalString(interp, node) }

        registerExpression("navigation_expression", "field_access", "member_expression", "attribute", "selector_expression", "field_expression") { interp, node ->
            evalMemberAccess(interp, node)
        }

        registerExpression("call_expression", "call", "method_invocation") { interp, node ->
            evalCall(interp, node)
        }

        registerExpression("new_expression", "object_creation_expression") { interp, node ->
            evalNew(interp, node)
        }

        registerExpression(
            "binary_expression", "comparison_expression", "equality_expression",
            "conjunction_expression", "disjunction_expression", "additive_expression",
            "multiplicative_expression", "range_expression", "elvis_expression",
            "boolean_operator", "binary_operator",
        ) { interp, node -> evalBinary(interp, node) }

        // Negation and other prefix operators evaluate through interp.unary.
        registerExpression("unary_expression", "prefix_expression", "not_operator", "unary_operator") { interp, node ->
            evalUnary(interp, node)
        }

        // In expression position an update must produce a value, which is why these types use
        // evalPostfix, not evalUpdate.
        registerExpression("update_expression", "postfix_expression") { interp, node ->
            evalPostfix(interp, node)
        }

        // evalTernary needs all three fields and throws if any is missing.
        registerExpression("ternary_expression") { interp, node -> evalTernary(interp, node) }

        // An `if` used as an expression yields the value of the branch taken.
        registerExpression("if_expression") { interp, node -> evalIfExpression(interp, node) }

        // Operand and index are picked by evalSubscript; here the grammar spellings only route to
        // it.
        registerExpression("subscript_expression", "array_access", "subscript", "indexing_expression", "index_expression") { interp, node ->
            evalSubscript(interp, node)
        }

        // Each named element is evaluated into a new Value.Arr.
        registerExpression("array", "list", "tuple", "array_initializer", "collection_literal", "array_expression", "tuple_expression") { interp, node ->
            evalArray(interp, node)
        }

        // Function values are built by interp.createFunction without running the body.
        registerExpression(
            "arrow_function", "function_expression", "function", "lambda",
            "anonymous_function", "closure_expression", "func_literal",
        ) { interp, node -> evalFunction(interp, node) }

        // Blocks evaluated here reuse the current scope instead of opening a new one.
        registerExpression("block", "control_structure_body") { interp, node -> evalBlock(interp, node) }
    }

    // ── Handlers ─────────────────────────────────────────────────────

    // Positional reads (Kotlin's `if` and `while` have no fields) count only the named children.
    private fun named(node: SyntaxNode): List<SyntaxNode> = node.children().filter { !it.isAnonymous() }

    /**
     * Passes all children, anonymous ones included; any filtering is left to runStatements.
     */
    private fun evalRoot(interp: Interpreter, node: SyntaxNode) {
        interp.runStatements(node.children())
    }

    private fun evalExpressionStatement(interp: Interpreter, node: SyntaxNode) {
        // An expression statement with no named child does nothing.
        val inner = node.firstNamedChild() ?: return

        // If the inner node has its own rule, execute it as a statement.
        if (interp.handlesType(inner.type())) {
            // Handing off to execute lets constructs such as assignment or if run under their own
            // statement rule.
            interp.execute(inner)
            return
        }

        // The whole statement node is passed along with the inner expression, so the interpreter
        // has both.
        interp.runExpression(node, inner)
    }

    private fun evalIf(interp: Interpreter, node: SyntaxNode) {
        // An initializer is executed before the condition is read, so names it binds are visible
        // to the condition.
        node.childByField("initializer")?.let { interp.execute(it) }

        val cond = node.childByField("condition")
            ?: named(node).firstOrNull()
            ?: interp.unsupported(node)

        // May be null when the grammar gives neither a consequence field nor a second named child.
        val thenBranch = node.childByField("consequence")
            ?: named(node).getOrNull(1)

        // Alternatives by field first; otherwise an `if_expression` may carry its else branch
        // as the third positional child.
        val elseRaw: List<SyntaxNode> = node.childrenByField("alternative")
        // The alternative field can yield several nodes, which are all passed on as the else
        // branch.
        val elseBranch: List<SyntaxNode> = if (elseRaw.isNotEmpty()) {
            elseRaw
        } else {
            // For Kotlin `if (a) b else c`, the named children are [a, b, c], so index 2 gives c.
            // The identity check stops the then branch from also being taken as the else branch.
            listOfNotNull(
                named(node).getOrNull(2)?.takeIf { it !== thenBranch && node.type() == "if_expression" }
            )
        }

        interp.runIf(node, cond, thenBranch, elseBranch)
    }

    private fun evalWhile(interp: Interpreter, node: SyntaxNode) {
        // Each fallback is tried in order: the condition field, then the first named child, then
        // interp.unsupported.
        val cond = node.childByField("condition") ?: named(node).firstOrNull() ?: interp.unsupported(node)
        // Without a body field, the last child is used whether it is named or not.
        val body = node.childByField("body") ?: node.children().last()
        interp.runWhile(node, cond, body)
    }

    private fun evalReturn(interp: Interpreter, node: SyntaxNode) {
        val expr = node.firstNamedChild()
        // A bare `return` signals Value.NothingValue.
        val value = expr?.let { interp.evaluate(it) } ?: Value.NothingValue
        interp.signalReturn(node, value)
    }

    private fun evalThrow(interp: Interpreter, node: SyntaxNode) {
        val expr = node.firstNamedChild()
        val value = expr?.let { interp.evaluate(it) } ?: Value.Obj("Exception")
        interp.raise(value, node)
    }

    private fun evalBreak(interp: Interpreter, node: SyntaxNode) {
        interp.signalBreak(node)
    }

    private fun evalContinue(interp: Interpreter, node: SyntaxNode) {
        interp.signalContinue(node)
    }

    private fun evalTry(interp: Interpreter, node: SyntaxNode) {
        interp.runTry(node)
    }

    private fun evalLabeled(interp: Interpreter, node: SyntaxNode) {
        // The last named child is the labeled body. A label with no named child runs nothing.
        val body = node.children().lastOrNull { !it.isAnonymous() }
        if (body != null) interp.execute(body)
    }

    private fun evalAssignment(interp: Interpreter, node: SyntaxNode) {
        // Kotlin wraps the assignment target in a `directly_assignable_expression`; unwrap it.
        val rawLeft = node.childByField("left") ?: node.children().firstOrNull() ?: interp.unsupported(node)
        // The target is unwrapped, falling back to the wrapper itself when it has no named child.
        val left = if (rawLeft.type() == "directly_assignable_expression")
            (rawLeft.firstNamedChild() ?: rawLeft) else rawLeft
        // Without a "right" field, the last child is the right-hand side unless it is the target itself.
        val right = node.childByField("right")
            ?: node.children().lastOrNull()?.takeIf { it !== left }
            ?: interp.unsupported(node)
        // Unlike left, this target is not unwrapped, so the text range below starts at the raw
        // target node.
        val target = node.childByField("left") ?: node.children().first()
        val varName = interp.textBetween(target, right)
        // The last argument is the trimmed text that textBetween returns for the raw target and
        // the right-hand side.
        interp.runAssignment(node, left, right, varName.trim())
    }

    private fun evalUpdate(interp: Interpreter, node: SyntaxNode) {
        // Only real ++/-- nodes change a variable. Other nodes of these types are just evaluated.
        if (interp.isIncrementOrDecrement(node)) {
            interp.applyUpdate(node)
        } else {
            interp.runExpression(node, node)
        }
    }

    private fun evalParenthesized(interp: Interpreter, node: SyntaxNode): Value {
        val inner = node.firstNamedChild()
        // Empty parentheses evaluate to Value.NothingValue.
        return inner?.let { interp.evaluate(it) } ?: Value.NothingValue
    }

    private fun evalIdentifier(interp: Interpreter, node: SyntaxNode): Value {
        return interp.lookupIdentifier(node)
    }

    private fun evalNumber(interp: Interpreter, node: SyntaxNode): Value = interp.parseNumber(interp.textOf(node))

    private fun evalBoolean(interp: Interpreter, node: SyntaxNode): Value {
        val text = interp.textOf(node).trim().lowercase()
        return Value.Bool(text == "true")
    }

    /**
     * The node is not read; every null literal gives the same value.
     */
    private fun evalNull(interp: Interpreter, node: SyntaxNode): Value = Value.NullValue

    private fun evalString(interp: Interpreter, node: SyntaxNode): Value = interp.stringLiteral(node)

    private fun evalMemberAccess(interp: Interpreter, node: SyntaxNode): Value = interp.memberAccess(node)

    private fun evalCall(interp: Interpreter, node: SyntaxNode): Value = interp.call(node)

    private fun evalNew(interp: Interpreter, node: SyntaxNode): Value = interp.newObject(node)

    private fun evalBinary(interp: Interpreter, node: SyntaxNode): Value = interp.binary(node)

    private fun evalUnary(interp: Interpreter, node: SyntaxNode): Value = interp.unary(node)

    private fun evalPostfix(interp: Interpreter, node: SyntaxNode): Value {
        if (interp.isIncrementOrDecrement(node)) {
            // The operand must be read before applyUpdate runs, or a postfix form would yield the
            // new value. If i holds 3 and the update adds one, `i++` returns 3 and `++i` returns
            // 4.
            val old = interp.evaluate(node.firstNamedChild()!!)
            interp.applyUpdate(node)
            // A postfix `i++` yields the value from before the update; a prefix `++i` reads the
            // operand again, so it yields the updated value. `!!` throws if the node has no named child.
            val postfix = interp.textOf(node).trim().let { it.endsWith("++") || it.endsWith("--") }
            return if (postfix) old else interp.evaluate(node.firstNamedChild()!!)
        }
        // Otherwise evaluate the operand for a value.
        val inner = node.firstNamedChild()
        // Non-update nodes of these types yield their operand's value, or NothingValue when there
        // is none.
        return inner?.let { interp.evaluate(it) } ?: Value.NothingValue
    }

    private fun evalTernary(interp: Interpreter, node: SyntaxNode): Value {
        val cond = node.childByField("condition")!!
        val condValue = interp.evaluate(cond)
        // Only the chosen branch is evaluated, so side effects in the other branch never happen.
        val taken = interp.isTruthy(condValue, cond, node)
        return if (taken) interp.evaluate(node.childByField("consequence")!!)
        else interp.evaluate(node.childByField("alternative")!!)
    }

    // Field names first, then positional children, as in evalIf().
    private fun evalIfExpression(interp: Interpreter, node: SyntaxNode): Value {
        // first() throws when there are no named children and no condition field.
        val condNode = node.childByField("condition") ?: named(node).first()
        val cond = interp.evaluate(condNode)
        val taken = interp.isTruthy(cond, condNode, node)
        val picked = if (taken) (node.childByField("consequence") ?: named(node).getOrNull(1))
        else (node.childByField("alternative") ?: named(node).getOrNull(2))
        // The chosen branch is evaluated without a new scope. An if with no else and a false
        // condition yields NothingValue.
        return picked?.let { interp.evaluateBlock(it, false) } ?: Value.NothingValue
    }

    private fun evalSubscript(interp: Interpreter, node: SyntaxNode): Value {
        // Field names differ by grammar; without any of them, the first child is the operand and
        // the last named one (not Rust's `]`) is the index.
        val array = node.childByField("array") ?: node.childByField("object") ?: node.childByField("value")
            ?: node.childByField("operand") ?: node.children().first()
        // Kotlin's `indexing_suffix` wraps the index expression; unwrap it.
        val index = node.childByField("index") ?: node.childByField("subscript") ?: named(node).last().let {
            // For a node whose last named child is [a, i], the index is i. A bare `i` is used as
            // it is.
            if (it.type() == "indexing_suffix") it.firstNamedChild() ?: it else it
        }
        return interp.subscript(node, array, index)
    }

    private fun evalArray(interp: Interpreter, node: SyntaxNode): Value {
        // Anonymous tokens such as brackets and commas are dropped, and so is a child in the
        // "type" field, so only element expressions remain.
        val children = node.children().filter { !it.isAnonymous() && it.fieldName() != "type" }
        // Elements are evaluated left to right, so their side effects happen in source order.
        val elements = children.map { interp.evaluate(it) }.toMutableList<Value>()
        return Value.Arr(elements)
    }

    private fun evalFunction(interp: Interpreter, node: SyntaxNode): Value = interp.createFunction(node)

    /**
     * Same scope rule as the "block" registration: no new scope is pushed.
     */
    private fun evalBlock(interp: Interpreter, node: SyntaxNode): Value = interp.evaluateBlock(node, pushScope = false)
}
