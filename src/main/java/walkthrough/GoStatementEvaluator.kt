/*
 * Evaluates Go syntax trees for the walkthrough interpreter. The init block maps node types such
 * as short_var_declaration, for_statement and composite_literal to lambdas. Each lambda reads the
 * node's named fields and calls back into the Interpreter to evaluate, define, assign and record
 * notes. Multi-value forms go through flattenExpressions and fitValues, so the right-hand values
 * are unpacked or padded to the number of targets. Switches, loops and literals have private
 * helpers that turn Go forms into the interpreter's loop primitives or into Value.Arr and
 * Value.Obj, while variables are defined on the Interpreter passed to each call.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * The Go handler: registers the Go statement and expression evaluators with the [HandlerRegistry].
 */
object GoStatementEvaluator : HandlerRegistry() {

    override val modules = setOf(
        "strings", "strconv", "fmt", "errors", "math", "log", "unicode",
        "utf8", "slices", "maps", "sort", "time", "os",
    )

    /**
     * For `strings.ToUpper(s)` the selector gives the name `ToUpper` with the operand `strings` as
     * receiver, while `len(x)` gives the trimmed name `len` and a null receiver. Returns null when
     * there is no function field or the selector has no field.
     */
    override fun parseCall(interp: Interpreter, node: SyntaxNode): CallSpec? {
        val fn = node.field("function") ?: return null
        val args = namedChildren(node.field("arguments"))
        return if (fn.type() == "selector_expression") {
            val name = fn.field("field") ?: return null
            CallSpec(interp.textOf(name), fn.field("operand"), args)
        } else {
            CallSpec(interp.textOf(fn).trim(), null, args)
        }
    }

    init {
        // Flattening the left side turns `a, b := f()` into two name nodes, and a missing side
        // goes to interp.unsupported.
        registerStatement("short_var_declaration") { interp, n ->
            val lhs = flattenExpressions(n.field("left") ?: interp.unsupported(n))
            assignMultiple(interp, n, lhs, n.field("right") ?: interp.unsupported(n))
        }
        // Searches every var_spec and const_spec among the descendants, so a grouped `var ( ... )`
        // block is handled spec by spec.
        registerStatement("var_declaration", "const_declaration") { interp, n ->
            for (spec in n.descendants().filter { it.type() == "var_spec" || it.type() == "const_spec" }) {
                val names = spec.childrenOfField("name")
                val value = spec.field("value")
                if (value != null) {
                    assignMultiple(interp, spec, names, value)
                    continue
                }
                // Without an initializer every name gets the zero value of the declared type.
                val zero = zeroValue(spec.field("type")?.let { interp.textOf(it) })
                names.forEach { interp.define(interp.textOf(it), zero) }
                interp.note(spec, "assign", names.map { interp.textOf(it) to zero.preview() })
            }
        }
        registerStatement("assignment_statement") { interp, n ->
            val left = n.field("left") ?: interp.unsupported(n)
            val right = n.field("right") ?: interp.unsupported(n)
            val targets = flattenExpressions(left)
            // A single target gets only the first right-hand expression, plus the operator text
            // between the two sides, such as `+=` in `x += 1`.
            if (targets.size == 1) {
                interp.assignSingle(n, targets.single(), flattenExpressions(right).first(), interp.textBetween(left, right).trim())
                return@registerStatement
            }
            // Every right-hand side is evaluated before any target is written, so `a, b = b, a`
            // sees the old values. `_` is not assigned but still appears in the note.
            val values = fitValues(flattenExpressions(right).map(interp::eval), targets.size)
            targets.forEachIndexed { i, target ->
                if (interp.textOf(target) != "_") interp.assignTarget(target, values[i])
            }
            interp.note(n, "assign", targets.mapIndexed { i, target -> interp.textOf(target) to values[i].preview() })
        }
        registerStatement("inc_statement", "dec_statement") { interp, n -> interp.applyUpdate(n) }
        registerStatement("expression_switch_statement") { interp, n -> evalSwitchCases(interp, n) }
        registerStatement("for_statement") { interp, n -> evalForLoop(interp, n) }
        // Only a skipped note is recorded: the deferred call is never evaluated, so its effects do
        // not appear in the walk.
        registerStatement("defer_statement") { interp, n ->
            interp.note(n, "call",
                rationale = "Deferred: this runs when the function returns. It is not evaluated here.",
                status = "skipped")
        }
        registerStatement("go_statement") { interp, n ->
            interp.note(n, "call",
                rationale = "Starts a goroutine that runs alongside; it is not followed.",
                status = "skipped")
        }

        // One expression yields its own value, and several yield a Value.Arr that fitValues can
        // later unpack.
        registerExpression("expression_list") { interp, n ->
            val exprs = flattenExpressions(n)
            if (exprs.size == 1) interp.eval(exprs[0])
            else Value.Arr(exprs.map(interp::eval).toMutableList())
        }
        registerExpression("composite_literal") { interp, n -> evalCompositeLiteral(interp, n) }
    }

    /** The expressions of an `expression_list` (or `[node]` for a single expression). */
    private fun flattenExpressions(node: SyntaxNode): List<SyntaxNode> =
        if (node.type() == "expression_list") node.children().filter { it.isNamed() }
        else listOf(node)

    /** Spreads [values] over [count] targets, unpacking a single array or repeating a single unknown. */
    private fun fitValues(values: List<Value>, count: Int): List<Value> {
        // Examples: two values for two targets pass unchanged. One Arr of two items for two
        // targets is unpacked, and one Unknown for three targets is repeated three times. Three
        // values for two targets keep the first two, and a single number for two targets gives the
        // number followed by an Unknown.
        if (values.size == count) return values
        val whole = values.singleOrNull()
        if (whole is Value.Arr && whole.items.size == count) return whole.items
        if (whole is Value.Unknown) return List(count) { whole }
        return List(count) {
            values.getOrNull(it)
                ?: Value.Unknown("no value is given for it", null)
        }
    }

    /**
     * Checking null first lets the later `matches` call work on a non-null String.
     */
    private fun zeroValue(type: String?): Value = when {
        type == null -> Value.NullValue
        type == "string" -> Value.Str("")
        type == "bool" -> Value.falseValue()
        // `int64`, `uint8`, `float64`, `byte` and `rune` all get the integer 0, while pointers,
        // slices, maps, structs and named types fall to the null value.
        type.matches(Regex("u?int\\d*|float\\d*|byte|rune|uintptr")) -> Value.num(0L)
        else -> Value.NullValue
    }

    /** Binds each left-hand name (except `_`) to its value and records the assignment. */
    private fun assignMultiple(interp: Interpreter, node: SyntaxNode, lhs: List<SyntaxNode>, rhsNode: SyntaxNode) {
        val rhsExprs = flattenExpressions(rhsNode)
        // All right-hand sides are evaluated before any name is defined.
        val results = fitValues(rhsExprs.map(interp::eval), lhs.size)
        lhs.forEachIndexed { i, name ->
            val n = interp.textOf(name)
            if (n != "_") interp.define(n, results[i])
        }
        // The pairs keep `_` names so the record lines up with the targets, and fromCall is true
        // when any right-hand expression contains a call.
        val pairs = lhs.mapIndexed { i, name -> interp.textOf(name) to results[i] }
        interp.assignAll(node, pairs, fromCall = rhsExprs.any(interp::containsCall))
    }

    private fun evalSwitchCases(interp: Interpreter, node: SyntaxNode) {
        // The initializer runs first, so in `switch x := f(); x {` the name `x` is bound before
        // the subject is read.
        node.field("initializer")?.let(interp::execute)
        // A null subject means a tagless `switch {`, and each case value is then tested for
        // truthiness instead of compared.
        val subject = node.field("value")?.let(interp::eval)
        if (subject is Value.Unknown) {
            interp.unknown(
                node,
                "Which case runs depends on ${subject.why}",
                subject.needs,
            )
        }
        val clauses = node.children()
            .filter { it.type() == "expression_case" || it.type() == "default_case" }

        // Expression cases are tried in source order, and default is only considered after all of
        // them fail, wherever it appears.
        for (clause in clauses.filter { it.type() == "expression_case" }) {
            val valueNodes = clause.field("value")?.let(::flattenExpressions) ?: emptyList()
            // `any` stops at the first match, so in `case 1, 2, 3` a match on 1 leaves 2 and 3
            // unevaluated.
            val matched = valueNodes.any { v ->
                if (subject == null) interp.isTruthy(interp.eval(v), v, node)
                else {
                    val cmp = interp.eval(v)
                    if (cmp is Value.Unknown) {
                        interp.unknown(
                            node,
                            "Which case runs depends on ${cmp.why}",
                            cmp.needs,
                        )
                    }
                    interp.valuesEqual(subject, cmp)
                }
            }
            if (matched) {
                // The label joins the case values and is cut to 50 characters.
                val label = valueNodes.joinToString(", ") { interp.textOf(it) }.take(50)
                interp.note(clause, "branch", listOf(label to "true"),
                    "Matches `${interp.snippet(clause, 50)}`.")
                execChildren(interp, clause)
                // Returning here means at most one case body runs.
                return
            }
        }
        val def = clauses.firstOrNull { it.type() == "default_case" }
        // With no match and no default, only a note is recorded.
        if (def == null) {
            interp.note(node, "branch", rationale = "No case matched.")
            return
        }
        interp.note(def, "branch", listOf("default" to "true"), "No case matched: takes `default`.")
        execChildren(interp, def)
    }

    /**
     * Skips the clause's value expressions and unnamed tokens, so only the body statements run.
     * Catching BreakSignal makes `break` end just the switch.
     */
    private fun execChildren(interp: Interpreter, clause: SyntaxNode) {
        try {
            clause.children()
                .filter { it.fieldName() != "value" && it.isNamed() }
                .forEach(interp::execute)
        } catch (_: BreakSignal) {
            // Stops the case body without failing the walk.
        }
    }

    /** Evaluates one element of a composite literal, falling back to the null value. */
    private fun elementValue(interp: Interpreter, node: SyntaxNode?): Value =
        node?.let { it.firstNamedChild() ?: it }?.let(interp::eval) ?: Value.NullValue

    private fun evalCompositeLiteral(interp: Interpreter, node: SyntaxNode): Value {
        val typeNode = node.field("type")
        // Only keyed_element and literal_element children of the body count, so braces and commas
        // are ignored.
        val elements = (node.field("body")?.children() ?: emptyList())
            .filter { it.type() == "keyed_element" || it.type() == "literal_element" }
        when (typeNode?.type()) {
            "array_type", "slice_type", "implicit_length_array_type" ->
                return Value.Arr(
                    elements.map {
                        // Elements are taken in order, and a keyed element contributes only its
                        // value.
                        elementValue(interp, if (it.type() == "keyed_element") it.field("value") else it)
                    }.toMutableList()
                )
            "map_type" ->
                return Value.Obj(
                    null,
                    elements.filter { it.type() == "keyed_element" }
                        .associateTo(LinkedHashMap()) {
                            // Unkeyed elements are dropped, and a repeated key keeps its first
                            // position with the later value.
                            elementValue(interp, it.field("key")).asKey() to elementValue(interp, it.field("value"))
                        }
                )
        }
        // Struct literal: keyed fields by name, positional fields by index.
        val typeName = typeNode?.let { interp.textOf(it) }?.substringAfterLast('.')
        val fields = LinkedHashMap<String, Value>()
        elements.forEachIndexed { i, element ->
            if (element.type() == "keyed_element") {
                // A keyed element without a key field falls back to its index as the name.
                val key = element.field("key")?.let { interp.textOf(it) }?.trim() ?: i.toString()
                fields[key] = elementValue(interp, element.field("value"))
            } else {
                // `Point{1, 2}` yields fields "0" and "1".
                fields[i.toString()] = elementValue(interp, element)
            }
        }
        return Value.Obj(typeName, fields)
    }

    // --- loops ---------------------------------------------------------------------

    /** Go loops: `for range`, `for cond`, `for init; cond; post`, infinite `for {}`. */
    private fun evalForLoop(interp: Interpreter, node: SyntaxNode) {
        // Forms are checked in a fixed order: a three-part clause, then range, then a bare
        // condition or nothing.
        val body = node.field("body")
        val forClause = node.firstChildOfType("for_clause")
        if (forClause != null) {
            // The initializer runs once, before runFor receives the condition, update and body.
            forClause.field("initializer")?.let(interp::execute)
            interp.runFor(node, forClause.field("condition"), forClause.field("update"), body)
            return
        }

        val rangeClause = node.firstChildOfType("range_clause")
        if (rangeClause != null) {
            runRangeLoop(interp, node, rangeClause, body)
            return
        }

        // The first named non-body child is the condition of `for x < 10 {`, and having none means
        // `for {}` runs through runLoop.
        val header = node.children().firstOrNull { it.isNamed() && it.fieldName() != "body" }
        if (header == null) interp.runLoop(node, body)
        else interp.runWhile(node, header, body)
    }

    private fun runRangeLoop(interp: Interpreter, node: SyntaxNode, rangeClause: SyntaxNode, body: SyntaxNode?) {
        // `for i, v := range xs` gives ["i", "v"], and `for range xs` gives an empty list.
        val vars = rangeClause.field("left")?.let(::flattenExpressions)?.map(interp::textOf) ?: emptyList()
        val rhsNode = rangeClause.field("right") ?: interp.unsupported(node)
        val seq = interp.eval(rhsNode)
        // Each item is a key and value pair. Strings step per Kotlin Char, and map fields are
        // keyed by name. A number n gives pairs (0,0) to (n-1,n-1), capped at 1000 iterations, so
        // `range 5000` gives 1000 iterations.
        val items: List<Pair<Value, Value>> = when (seq) {
            is Value.Arr -> seq.items.mapIndexed { i, v -> Value.num(i) to v }
            is Value.Str -> seq.s.mapIndexed { i, ch -> Value.num(i) to Value.Str(ch.toString()) }
            is Value.Obj -> seq.fields.map { (k, v) -> Value.Str(k) to v }
            is Value.Num -> (0 until seq.v.toInt().coerceAtMost(1000)).map { Value.num(it) to Value.num(it) }
            is Value.Unknown -> {
                interp.unknown(node, "The loop runs over ${seq.why}",
                    seq.needs ?: interp.textOf(rhsNode))
            }
            else -> interp.unknown(node, "`${interp.textOf(rhsNode)}` is not something this evaluator can loop over.",
                null)
        }
        // loopOver gets the iteration count and calls bindLoopVars with each index.
        interp.loopOver(node, items.size, body) { i -> bindLoopVars(vars, interp, items, i) }
    }

    /** Binds the key and value variables for iteration [i] and reports the bound names. */
    private fun bindLoopVars(
        vars: List<String>,
        interp: Interpreter,
        items: List<Pair<Value, Value>>,
        i: Int,
    ): List<Pair<String, String>> {
        // The first variable takes the key and the second takes the value, and `_` is never
        // defined.
        vars.getOrNull(0)?.takeIf { it != "_" }?.let { interp.define(it, items[i].first) }
        vars.getOrNull(1)?.takeIf { it != "_" }?.let { interp.define(it, items[i].second) }
        // The `!!` holds because each reported name was defined just above, and the returned pairs
        // give each name with its value preview.
        return vars.filter { it != "_" }.map { it to interp.lookup(it)!!.preview() }
    }
}
