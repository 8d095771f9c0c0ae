/*
 * Maps Kotlin syntax node types to interpreter handlers and adapts the shared call, argument,
 * lambda and body parsing to Kotlin's grammar. The interpreter looks a node's type up among the
 * registered statement or expression handlers. Most handlers are private `Interpreter` extensions
 * that read child nodes and call back into the interpreter for evaluation, binding and control
 * signals. `when` is the largest path: the subject is evaluated once, entries are tried in source
 * order, and the first match records a branch note and runs its body.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

object KotlinNodeEvaluator : HandlerRegistry() {
    override val isEnabled = true
    // Kotlin on the JVM reaches the same Java classes (`Math.max`, `Integer.parseInt`) as Java code.
    override val modules: Set<String> get() = JavaSyntaxRules.modules

    /**
     * `when_expression` and `try_expression` are registered both as statements and as expressions,
     * so each context gets its own handler.
     */
    init {
        registerStatement("property_declaration") { interpreter, node -> interpreter.declareProperty(node) }
        registerStatement("for_statement") { interpreter, node -> interpreter.evalFor(node) }
        registerStatement("jump_expression") { interpreter, node -> interpreter.evalJump(node) }
        registerStatement("when_expression") { interpreter, node -> interpreter.evalWhenStatement(node) }
        registerExpression("when_expression") { interpreter, node -> interpreter.evalWhenValue(node) }
        registerStatement("try_expression") { interpreter, node -> interpreter.evalTry(node) }
        registerExpression("try_expression") { interpreter, node -> interpreter.runTry(node) }
        registerExpression("check_expression") { interpreter, node -> interpreter.evalCheck(node) }
        registerExpression("infix_expression") { interpreter, node -> interpreter.evalInfixExpression(node) }
        registerExpression("postfix_expression") { interpreter, node -> interpreter.evalPostfix(node) }
        registerExpression("lambda_literal") { interpreter, node -> interpreter.evalLambdaLiteral(node) }
        // All three node types share one handler that evaluates only the first value child, so `x
        // as T` yields `x` without checking the cast.
        registerExpression("as_expression", "value_argument", "interpolated_expression") { interpreter, node -> interpreter.evalWrapped(node) }
    }

    /**
     * For an expression-bodied function like `fun f() = x + 1`, the body text starts with `=` and
     * the body is its first named child, the expression. If there is no named child, the node
     * itself is used.
     */
    override fun resolveBodyNode(interpreter: Interpreter, node: SyntaxNode): SyntaxNode? =
        if (node.type() == "function_body" && interpreter.textOf(node).trimStart().startsWith("=")) node.firstNamedChild() ?: node
        else super.resolveBodyNode(interpreter, node)

    override fun parseCall(interpreter: Interpreter, node: SyntaxNode): CallSpec? {
        // Nodes without a `call_suffix` are left to the base parser.
        val callSuffix = node.findChild("call_suffix") ?: return super.parseCall(interpreter, node)
        val callee = node.children().first()
        val args = namedChildren(callSuffix.findChild("value_arguments"))
        val lambda = callSuffix.findChild("annotated_lambda")?.findChild("lambda_literal")
        // `f(a) { … }` parses as a call of the call `f(a)`, with the trailing lambda in the outer suffix.
        if (callee.type() == "call_expression" && callSuffix.findChild("value_arguments") == null)
            // For `list.fold(0) { a, b -> a + b }`, the inner call gives name `fold`, target
            // `list` and args `[0]`, and the outer suffix adds the lambda. If the inner call does
            // not parse, the outer call is handled as an ordinary call.
            parseCall(interpreter, callee)?.let { return CallSpec(it.name, it.target, it.args, it.alias, lambda, it.optional) }
        if (callee.type() != "navigation_expression") {
            // A plain callee such as `println` becomes the name and has no receiver.
            return CallSpec(interpreter.textOf(callee).trim(), null, args, fallback = lambda)
        }
        // The selector is the navigation's last child, or that child's first named child when it
        // has one.
        val selector = callee.children().last().firstNamedChild() ?: callee.children().last()
        val name = interpreter.textOf(selector).trim()
        // The receiver is the navigation's first child. `optional` is set when the callee text
        // contains `?.`.
        return CallSpec(name, callee.children().first(), args, fallback = lambda, optional = "?." in interpreter.textOf(callee))
    }

    override fun parseKeywordArg(interpreter: Interpreter, node: SyntaxNode): TypedBinding? {
        // A named argument needs at least two children, with a plain identifier first. For `f(x =
        // 1)` this binds `x` to the node `1`, while `f(x)` returns null.
        if (node.type() != "value_argument" || node.children().size < 2) return null
        val id = node.children().first().takeIf { it.type() == "simple_identifier" } ?: return null
        // Only `name = value` counts as named. Without `=` between the identifier and the value,
        // the argument stays positional.
        if ("=" !in interpreter.textBetween(id, node.children().last())) return null
        return TypedBinding(interpreter.textOf(id), node.children().last(), isFlag = true)
    }

    override fun evalLambda(interpreter: Interpreter, node: SyntaxNode): Value.Bundle {
        // Lambdas without declared parameters get the implicit parameter name `it`.
        val bundle = interpreter.lambdaOf(node, listOf("it"))
        // The body is the `statements` child when there is one; otherwise it is the whole lambda
        // node. The parameter names and label from `lambdaOf` are kept.
        val body = node.findChild("statements") ?: node
        return Value.Bundle(bundle.names, body, bundle.label)
    }

    // Declares `val/var name [: Type] = init` as a Kotlin property.
    private fun Interpreter.declareProperty(node: SyntaxNode) {
        val declaration = node.findChild("variable_declaration") ?: return unsupported(node)
        val name = extractIdentifier(declaration) ?: return unsupported(node)

        // The initializer is the first meaningful child after the declaration. It is null when no
        // such child follows.
        declareVariable(node, name, findSiblingAfter(node, "variable_declaration"))
    }

    // `for (name in iterable) body`: binds each element to the loop variable before running the body.
    private fun Interpreter.evalFor(node: SyntaxNode) {
        val variableName = node.findChild("variable_declaration")?.let { extractIdentifier(it) } ?: return unsupported(node)
        // The iterable is the first named child that is neither the loop variable, a skipped type
        // nor the body.
        val iterable = node.children().firstOrNull {
            it.type() != "variable_declaration" && it.type() !in Interpreter.skippedTypes() && it.type() != "control_structure_body" && !it.isAnonymous()
        } ?: return unsupported(node)
        // If no `control_structure_body` exists, the last child serves as the body.
        val body = node.findChild("control_structure_body") ?: node.children().last()

        iterateLoop(node, variableName, iterable, body) { current -> define(variableName, current) }
    }

    private fun Interpreter.evalJump(node: SyntaxNode) {
        // The keyword is found by a text prefix, so labelled forms such as `return@outer` take the
        // same branches.
        val text = textOf(node).trimStart()
        val expr = node.valueChild()

        when {
            text.startsWith("return") -> {
                // A bare `return` yields `NothingValue`. `return null` evaluates the `null` token
                // because `valueChild` accepts it.
                val value = expr?.let { evaluate(it) } ?: Value.NothingValue
                signalReturn(node, value)
            }

            text.startsWith("throw") -> {
                // A bare `throw` with no operand raises a generic `Exception` object.
                val exception = expr?.let { evaluate(it) } ?: Value.Obj("Exception")
                raise(exception, node)
            }

            text.startsWith("break") -> signalBreak(node)
            text.startsWith("continue") -> signalContinue(node)
            else -> unsupported(node)
        }
    }

    private fun Interpreter.evalWhenStatement(node: SyntaxNode) {
        evalWhen(node, statementContext = true)
    }

    private fun Interpreter.evalWhenValue(node: SyntaxNode): Value =
        evalWhen(node, statementContext = false)

    private fun Interpreter.evalTry(node: SyntaxNode) {
        // In statement position, the result of `runTry` is discarded.
        runTry(node)
    }

    private fun Interpreter.evalCheck(node: SyntaxNode): Value =
        evalInOrIs(node)

    private fun Interpreter.evalInfixExpression(node: SyntaxNode): Value =
        evalInfix(node)

    private fun Interpreter.evalPostfix(node: SyntaxNode): Value {
        if (isIncrementOrDecrement(node)) {
            // `i++` yields the value from before the update.
            val old = evaluate(node.firstNamedChild()!!)
            // With `i` at 3, this returns 3 and leaves `i` at 4.
            applyUpdate(node)
            return old
        }
        // This `x!!` postfix returns value of `x` if it is not null, otherwise yield exception NPE
        if (textOf(node).endsWith("!!")) {
            val value = evaluate(node.firstNamedChild()!!)
            // A non-null value passes through unchanged.
            if (value == Value.NullValue) raise(makeError("NullPointerException", "`${textOf(node)}` is null"), node)
            return value
        }
        // Any other postfix form evaluates only its operand, or yields `NothingValue` when there
        // is none.
        return node.firstNamedChild()?.let(::evaluate) ?: Value.NothingValue
    }

    private fun Interpreter.evalLambdaLiteral(node: SyntaxNode): Value =
        evalLambda(this, node)

    private fun Interpreter.evalWrapped(node: SyntaxNode): Value =
        node.valueChild()?.let(::evaluate) ?: Value.NothingValue

    // The first named child, or the `null` keyword, which this grammar keeps as an anonymous token.
    private fun SyntaxNode.valueChild(): SyntaxNode? = children().firstOrNull { !it.isAnonymous() || it.type() == "null" }

    private fun SyntaxNode.trimmedText(interpreter: Interpreter): String = interpreter.textOf(this).trim()

    // Name declared by the node, or null when it is blank.
    private fun Interpreter.extractIdentifier(node: SyntaxNode): String? {
        // If there is no identifier child, the node's own text is taken as the name.
        val id = node.findChild("simple_identifier", "identifier") ?: node
        return textOf(id).trim().takeIf { it.isNotEmpty() }
    }

    // First meaningful child that follows the first child of the given type.
    private fun findSiblingAfter(node: SyntaxNode, type: String): SyntaxNode? {
        // If no child has the type, `indexOfFirst` gives -1 and `drop(0)` searches from the first
        // child.
        val index = node.children().indexOfFirst { it.type() == type }
        return node.children().drop(index + 1)
            .firstOrNull { it.type() !in Interpreter.skippedTypes() && !it.isAnonymous() }
    }

    private fun Interpreter.evalWhen(node: SyntaxNode, statementContext: Boolean): Value {
        // The subject is evaluated once. It is null for the subject-less form `when { … }`, where
        // each condition is tested for truthiness.
        val subject = node.findChild("when_subject")?.firstNamedChild()?.let(::evaluate)
        // An unknown subject is reported before any entry is tried.
        if (subject is Value.Unknown) unknown(node, "Which case matches depends on ${subject.why}", subject.needs)
        for (entry in node.children().filter { it.type() == "when_entry" }) {
            val conditions = entry.children().filter { it.type() == "when_condition" }
            val body = entry.findChild("control_structure_body")

            // An entry with no conditions is `else` and always matches. Because entries are tried
            // in order, the first match wins.
            val matches = conditions.isEmpty() || conditions.any { cond ->
                val expr = cond.valueChild() ?: return@any false
                // Range and type conditions test the subject itself instead of comparing for
                // equality.
                if (subject != null && expr.type() in setOf("range_test", "type_test")) return@any subjectTest(subject, expr)
                if (subject == null) isTruthy(evaluate(expr), expr, node)
                else {
                    val candidate = evaluate(expr)
                    // An unknown candidate is flagged as uncertain, but the equality check still
                    // runs.
                    if (candidate is Value.Unknown) possiblyUnsure(node, "Which case matches depends on ${candidate.why}", candidate.needs)
                    valuesEqual(subject, candidate)
                }
            }
            if (!matches) continue

            // The branch label is the comma-joined condition texts, cut to 50 characters.
            val label = if (conditions.isEmpty()) "else" else conditions.joinToString(", ") { it.trimmedText(this) }.take(50)
            val message = if (conditions.isEmpty()) "No case matched: takes `else`." else "Matches `${snippet(entry, max = 50)}`."
            note(entry, "branch", listOf(label to "true"), message)

            // An entry with no body yields `NothingValue`.
            return if (body == null) Value.NothingValue else evaluateBlock(body, statementContext)
        }

        // Only the statement form notes the miss. The expression form silently yields
        // `NothingValue`.
        if (statementContext) note(node, "branch", rationale = "No case matched.")
        return Value.NothingValue
    }

    // A `when (x)` condition `in 1..3`, `!in list`, `is String` or `!is String` tests the subject.
    private fun Interpreter.subjectTest(subject: Value, test: SyntaxNode): Boolean {
        val target = test.firstNamedChild() ?: return false
        val holds = if (test.type() == "range_test") containedIn(evaluate(target), subject)
            ?: unknown(test, "Whether `${textOf(test)}` holds is not evaluated", null)
        else isInstanceOf(subject, textOf(target).trim().removeSuffix("?").substringBefore('<'))
        // A leading `!` flips the result. With subject 5, `!in 1..3` gives `false != true`, which
        // is a match.
        return holds != textOf(test).trimStart().startsWith("!")
    }

    // Handles `x in 1..3`, `x !in list`, `x is String`, `x !is String`.
    private fun Interpreter.evalInOrIs(node: SyntaxNode): Value {
        val original = textOf(node)
        val named = node.children().filter { !it.isAnonymous() }

        // This needs exactly two operands and `in` or `!in` set off by whitespace, so identifiers
        // such as `index` are not treated as the operator.
        if (named.size == 2 && Regex("""\s!?in\s""").containsMatchIn(original)) {
            val result = containedIn(evaluate(named[1]), evaluate(named[0]))
            return if (result != null) Value.Bool(if (original.contains("!in")) !result else result)
            else Value.Unknown("`$original` is not evaluated", null)
        }

        // This captures the type name at the end of the text, such as `String?` in `x is String?`.
        val typeName = Regex("""\s!?is\s+([\w.<>?]+)\s*$""").find(original)?.groupValues?.get(1)
        if (named.isNotEmpty() && typeName != null) {
            val value = evaluate(named[0])
            // An unknown operand is returned as-is instead of guessing a type.
            if (value is Value.Unknown) return value
            val matches = isInstanceOf(value, typeName.removeSuffix("?").substringBefore('<'))
            return Value.Bool(if (original.contains("!is")) !matches else matches)
        }
        return Value.Unknown("type checks such as `$original` are not evaluated", Interpreter.needsFor(original))
    }

    private fun Interpreter.evalInfix(node: SyntaxNode): Value {
        val named = node.children().filter { !it.isAnonymous() }
        // Anything other than `left op right` with three named children goes to the generic
        // evaluator.
        if (named.size != 3) return evaluateFallback(node)
        val op = named[1].trimmedText(this)
        val left = evaluate(named[0])
        val right = evaluate(named[2])
        // Both sides are evaluated before any check, and the left unknown is reported first.
        if (left is Value.Unknown) return left
        if (right is Value.Unknown) return right

        // On two numbers, `6 and 3` is 2 and `6 or 3` is 7. Otherwise a side counts as true only
        // when `isTruthy` is exactly `true`, and nothing short-circuits. `downTo` passes an
        // inclusive range with step -1, while `until` excludes its end.
        return when (op) {
            // On integers `and` and `or` are bitwise.
            "and" -> if (left is Value.Num && right is Value.Num) Value.factory.fromLong(left.v.toLong() and right.v.toLong())
                else Value.Bool(isTruthy(left) == true && isTruthy(right) == true)
            "or" -> if (left is Value.Num && right is Value.Num) Value.factory.fromLong(left.v.toLong() or right.v.toLong())
                else Value.Bool(isTruthy(left) == true || isTruthy(right) == true)
            "to" -> Value.Obj("Pair", linkedMapOf("first" to left, "second" to right))
            "until" -> rangeOf(left, right, inclusive = false, node)
            "downTo" -> rangeOf(left, right, inclusive = true, node, step = -1)
            else -> Value.Unknown("the infix function `$op` (${ValueFormatter.format(left, 20)}, ${ValueFormatter.format(right, 20)}) is not evaluated",
                Interpreter.needsFor(textOf(node)))
        }
    }
}
