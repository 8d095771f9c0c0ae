/*
 * Evaluates Python-style syntax on top of the generic interpreter. At construction it fills the
 * inherited statement and expression maps, keyed by node type, with handlers for `for` loops,
 * `raise`, comparison chains, conditional expressions, dictionary literals and f-string
 * interpolations. Each handler is an `Interpreter` extension that evaluates child nodes back
 * through the interpreter. The object also supplies the constants `None`/`True`/`False`, call and
 * keyword-argument parsing, and a few operator rules; an operator rule returns null to defer to
 * the generic dispatcher.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.RoundingMode

object BuiltinHandlers : HandlerRegistry() {
    /**
     * These overrides replace the base defaults (disabled, no modules) and enable the registry
     * with the single module `math`.
     */
    override val isEnabled = true
    override val modules = setOf("math")

    init {
        // Handlers are stored in a HashMap by node type, so registering the same type again
        // replaces the earlier handler.
        registerStatement("for_statement") { interpreter, node -> interpreter.forStatement(node) }
        registerStatement("raise_statement") { interpreter, node -> interpreter.raiseStatement(node) }
        registerExpression("comparison_operator") { interpreter, node -> interpreter.comparisonOperator(node) }
        registerExpression("conditional_expression") { interpreter, node -> interpreter.conditionalExpression(node) }
        registerExpression("dictionary") { interpreter, node -> interpreter.dictionaryExpression(node) }
        registerExpression("interpolation") { interpreter, node -> interpreter.interpolationExpression(node) }
    }

    override fun lookupConstant(name: String): Value? = when (name) {
        "None" -> Value.NullValue
        "True" -> Value.TRUE
        "False" -> Value.FALSE
        else -> null
    }

    /**
     * For `s.upper(x)`, the result is CallSpec("upper", node of `s`, [x]); a plain callee like
     * `len(x)` gives its trimmed text with no receiver. A call with no "arguments" child gets an
     * empty argument list.
     */
    override fun parseCall(interpreter: Interpreter, node: SyntaxNode): CallSpec? {
        val args = namedChildren(node.child("arguments"))
        val callee = node.child("function") ?: return null
        return if (callee.type == "attribute") {
            val attribute = callee.child("attribute") ?: return null
            CallSpec(interpreter.text(attribute), callee.child("object"), args)
        } else CallSpec(interpreter.text(callee).trim(), null, args)
    }

    /**
     * The binding is built only when both the name and value children exist; otherwise the node is
     * not treated as a keyword argument.
     */
    override fun parseKeywordArg(interpreter: Interpreter, node: SyntaxNode): TypedBinding? {
        if (node.type != "keyword_argument") return null
        val nameNode = node.child("name") ?: return null
        return TypedBinding(interpreter.text(nameNode), node.child("value") ?: return null, false)
    }

    override fun applyBinaryOperator(interpreter: Interpreter, op: String, left: Value, right: Value, node: SyntaxNode): Value? {
        // Python-specific operator semantics:
        //   - string * n  (repetition)
        //   - num // num  (floor division)
        return when {
            op == "*" && left is Value.Str && right is Value.Num -> {
                // The count is truncated and clamped: "ab" * 2.7 gives count 2, so "abab"; a
                // negative count gives "" and 5000 is capped at 1000.
                val count = right.v.toInt().coerceIn(0, 1000)
                Value.Str(left.s.repeat(count))
            }
            op == "//" && left is Value.Num && right is Value.Num -> {
                // The zero check must come before `divide`, because BigDecimal throws on a zero
                // divisor.
                if (right.v.signum() == 0) {
                    interpreter.divideByZero(node)
                } else {
                    // Scale 0 with FLOOR rounds toward negative infinity: 7 // 2 = 3, and -7 // 2
                    // = -3.5 floored to -4.
                    val q = left.v.divide(right.v, 0, RoundingMode.FLOOR)
                    Value.Num(q, true)
                }
            }
            // `+` is rejected only when the operands are not both numbers, both strings or both
            // arrays; "a" + 1 raises TypeError, and matching pairs fall to `else` and reach
            // generic dispatch.
            op == "+" && !(left is Value.Num && right is Value.Num) &&
                !(left is Value.Str && right is Value.Str) &&
                !(left is Value.Arr && right is Value.Arr) -> {
                // Reject `+` between values of different types.
                interpreter.raise(makeError("TypeError", "can only concatenate values of the same type"), node)
            }
            else -> null
        }
    }

    private fun Interpreter.assignVariable(name: String, value: Value) = define(name, value)

    private fun Interpreter.forStatement(node: SyntaxNode) {
        val varNode = node.child("left")
        if (varNode != null) {
            val varName = text(varNode).trim()
            val iterable = node.child("right") ?: unsupported(node)
            // An identifier target defines the variable for each item; other targets, such as `a,
            // b`, are bound through assignTarget.
            iterate(node, varName, iterable, node.child("body")) { v -> if (varNode.type == "identifier") assignVariable(varName, v) else assignTarget(varNode, v) }
        } else unsupported(node)
    }

    private fun Interpreter.raiseStatement(node: SyntaxNode) {
        // A bare `raise` raises an "Exception" object.
        val errValue = node.firstNamedChild()?.let { evaluate(it) } ?: Value.Obj("Exception")
        // An explicit `raise expr` raises the evaluated value unchanged.
        raise(errValue, node)
    }

    private fun Interpreter.comparisonOperator(node: SyntaxNode): Value? {
        // Python support: comparison operators
        val children = node.children.filter { !it.isAnonymous() }
        var result = true
        // `a < b < c` is checked as the pairs (a,b) and (b,c), each with the operator text found
        // between them. The middle operand is evaluated once per pair.
        for (i in 0 until children.size - 1) {
            val opText = textBetween(children[i], children[i + 1]).trim()
            val left = evaluate(children[i])
            val right = evaluate(children[i + 1])
            val cmp = applyOperator(opText, left, right, node)
            // Stop at the first unknown result.
            if (cmp is Value.Unknown) return cmp
            // A false pair does not end the loop; later pairs are still evaluated, and the result
            // is true only if every pair gave TRUE.
            result = result && cmp == Value.TRUE
        }
        return Value.Bool(result)
    }

    private fun Interpreter.conditionalExpression(node: SyntaxNode): Value? {
        // Python support: conditional expressions (x if cond else y)
        val children = node.children.filter { !it.isAnonymous() }
        // Children appear in source order `x if cond else y`, so the condition is the second
        // child; only the chosen branch is evaluated.
        val trueExpr = children[0]
        val condition = children[1]
        val falseExpr = children[2]
        return if (isTruthy(evaluate(condition), condition, node)) evaluate(trueExpr) else evaluate(falseExpr)
    }

    private fun Interpreter.dictionaryExpression(node: SyntaxNode): Value? {
        // Python support: dictionary literals
        val pairs = node.children.filter { it.type == "pair" }
        // Pairs whose key is missing or Unknown are dropped. A missing value becomes
        // NullValue. A repeated key keeps its first position but takes the last value.
        val entries = pairs.mapNotNull { pair ->
            val keyNode = pair.child("key") ?: return@mapNotNull null
            val keyValue = evaluate(keyNode)
            if (keyValue is Value.Unknown) return@mapNotNull null
            // Keys are stored as their formatted text, so two keys that format the same collapse
            // into one entry.
            val keyText = ValueFormatter.formatValue(keyValue)
            val value = pair.child("value")?.let { evaluate(it) } ?: Value.NullValue
            keyText to value
        }
        // LinkedHashMap keeps the entries in source order.
        return Value.Obj(null, entries.toMap(LinkedHashMap<String, Value>()))
    }

    // `{x!r}` and `{x:03d}` are not formatted here: their text stays unknown rather than a guess.
    private fun Interpreter.interpolationExpression(node: SyntaxNode): Value =
        if (node.child("format_specifier") != null || node.child("type_conversion") != null) Value.Unknown("the format of `${text(node)}` is not evaluated", null)
        else node.firstNamedChild()?.let { evaluate(it) } ?: Value.Empty
}
