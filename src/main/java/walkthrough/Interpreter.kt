/*
 * Evaluates one function of a parsed program step by step, keeping every local in a single flat
 * `variables` map and every step in the `ran` list that `records` exposes. `evaluate` tries the
 * dialect's expression rule, then its statement rule, then `evaluateFallback`; `execute` does the
 * same in statement position. Both rely on `applyOperator`, `call` and `assignTarget` for the
 * actual work. Control leaves through thrown signals: `runRound` catches break and continue,
 * `runTry` catches thrown values, `callBundle` catches returns, and `unknown` ends the whole run
 * with a ParseAbort that every catch here passes on. Loop rounds, records and range lengths each
 * have a companion limit.
 */
package walkthrough

import com.altatix.walkthrough.eval.CallResult
import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Ran
import com.altatix.walkthrough.eval.Value
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * Runs a function body over its parse tree: statements and expressions go to the dialect's syntax
 * registry (a [HandlerRegistry] chain ending in [NodeTypeRules]), library calls to its library
 * ([DispatchRegistry]), calls into project functions to [resolveCall]. Each step is recorded as a
 * [Ran]; the run ends through [ReturnSignal], [ThrowValue], [ParseAbort], [BreakSignal] or
 * [ContinueSignal]. An unknown value stays [Value.Unknown] and stops the run where it decides a
 * branch.
 */
class Interpreter(
    val tree: ParseResult,
    val dialect: Dialect,
    private val variables: MutableMap<String, Value>,
    private val assumptions: Map<String, Value>,
    private val resolveCall: CallHandler,
) {
    /**
     * This is a `var` so that `enter` can point a sub-interpreter at the same list. Steps recorded
     * while running a macro body then land among the caller's steps, and `records` always shows
     * the live list.
     */
    private var ran = ArrayList<Ran>()
    /**
     * Counts nested `callBundle` calls. While it is above zero, `signalReturn` lets an unknown
     * part pass back as the function value's result instead of stopping the run.
     */
    private var bundleDepth = 0
    val records: List<Ran> get() = ran
    private val syntax: HandlerRegistry get() = dialect.syntax

    /** Runs a function body: a block runs its statements, an expression body returns its value. */
    fun run(bodyNode: SyntaxNode) {
        // A Go method's receiver (`func (c *Cart) …`) names the `this` object.
        val receiverName = bodyNode.parent?.child("receiver")?.descendants()?.firstOrNull { it.fieldName == "name" }?.let { text(it) }
        // The receiver name and `this` end up holding the same object. For `func (c *Cart)
        // Total()` with no `this` given, one empty Obj is made and stored under both `c` and
        // `this`, so a field set through either name is visible through the other.
        if (receiverName != null && receiverName !in variables) variables[receiverName] = variables.getOrPut("this") { Value.Obj(null) }
        // A null from the dialect means the node given is already the body.
        val body = syntax.resolveBodyNode(this, bodyNode) ?: bodyNode
        // `signalReturn` always throws, so an expression body ends here and the statement handling
        // below runs only for blocks.
        if (body.type !in containerKinds) {
            signalReturn(body, evaluate(body))
        }
        // A split gives the leading statements and a tail expression whose value is the block's
        // value, as in a block ending in an expression without a semicolon. A null split means the
        // block is a plain statement list.
        val split = syntax.splitTailStatement(this, body)
        if (split == null) {
            runStatements(statementsOf(body))
            return
        }
        runStatements(split.first)
        signalReturn(split.second, evaluate(split.second))
    }

    /** A sub-interpreter over a re-parsed text (a macro body) sharing this one's scope and records. */
    fun enter(sub: ParseResult): Interpreter =
        Interpreter(sub, dialect, variables, assumptions, resolveCall).also { it.ran = ran }

    // ── evaluation ──────────────────────────────────────────────────────────

    fun evaluate(node: SyntaxNode): Value {
        // Assumptions are keyed by normalized text and override every rule. With an assumption for
        // `cart.total`, the text `cart . total` returns the assumed value without being evaluated.
        // The map is checked only when it is not empty, so most nodes skip normalizing their text.
        if (assumptions.isNotEmpty()) assumptions[normalize(text(node))]?.let { return it }
        // An expression rule that returns null turns into an Unknown value rather than falling
        // through to the statement rule.
        syntax.findExpressionHandler(node.type)?.let { handler ->
            return handler(this, node) ?: Value.Unknown("`${snippet(node, 40)}` is not evaluated", null)
        }
        // A statement met in expression position is run for its effect, and its value is nothing.
        syntax.findStatementHandler(node.type)?.let { handler ->
            handler(this, node)
            return Value.NothingValue
        }
        return evaluateFallback(node)
    }

    /**
     * Another name for `evaluate`.
     */
    fun eval(node: SyntaxNode): Value = evaluate(node)

    /**
     * A block's value. With [pushScope] the block runs in statement position (every statement is run
     * and recorded, the value is nothing); without it, its tail (or last) expression is its value.
     */
    fun evaluateBlock(node: SyntaxNode, pushScope: Boolean): Value {
        val split = syntax.splitTailStatement(this, node)
        if (split != null) {
            runStatements(split.first)
            // With pushScope the tail runs as a statement and its value is dropped. Without it,
            // the tail's value is the block's value.
            return if (pushScope) { execute(split.second); Value.NothingValue } else evaluate(split.second)
        }
        // A node that is neither a container nor a lambda literal is treated as a block holding
        // just itself.
        val statements = if (node.type in containerKinds || node.type == "lambda_literal") statementsOf(node) else listOf(node)
        // An empty block has the value nothing, as does any block run in statement position.
        if (pushScope || statements.isEmpty()) {
            runStatements(statements)
            return Value.NothingValue
        }
        runStatements(statements.dropLast(1))
        val last = statements.last()
        // A last node that has only a statement rule, such as an assignment, is executed and
        // yields nothing. Every other last node is evaluated for its value.
        return if (syntax.findExpressionHandler(last.type) == null && syntax.findStatementHandler(last.type) != null) {
            execute(last)
            Value.NothingValue
        } else evaluate(last)
    }

    /** A node no rule handles: a wrapper yields its only child's value, a list its items, else unknown. */
    fun evaluateFallback(node: SyntaxNode): Value {
        // The order of these tests matters. List kinds come first, so a one-item tuple still
        // becomes an Arr rather than its item's value, and a childless node whose type ends in
        // `identifier` is looked up by name.
        val named = namedChildren(node)
        return when {
            node.type in LIST_KINDS -> Value.Arr(named.map { evaluate(it) }.toMutableList())
            named.size == 1 -> evaluate(named[0])
            node.children.isEmpty() && node.type.endsWith("identifier") -> lookupIdentifier(node)
            else -> Value.Unknown("`${snippet(node, 40)}` is not evaluated", needsFor(text(node)))
        }
    }

    /** A string literal, with its escapes read and its interpolations evaluated. */
    fun stringLiteral(node: SyntaxNode): Value {
        val out = StringBuilder()
        // Counts the pieces handled below, including bare start and end markers. Only a literal
        // with no such pieces reaches the raw-text reading after the loop.
        var parts = 0
        for (child in node.children) {
            when {
                child.type in STRING_KINDS -> {
                    val inner = stringLiteral(child)
                    // A nested literal that is not plain text, such as an unknown value, becomes
                    // the value of the whole literal.
                    if (inner !is Value.Str) return inner
                    out.append(inner.s); parts++
                }
                child.type in INTERPOLATION_KINDS -> {
                    val value = if (syntax.findExpressionHandler(child.type) != null) evaluate(child)
                    else child.firstNamedChild()?.let { evaluate(it) } ?: Value.Str("")
                    // An interpolation whose value holds an unknown part makes the whole string
                    // unknown, with that part's reason.
                    unknownIn(value)?.let { return it }
                    out.append(formatValue(value)); parts++
                }
                child.type == "interpolated_identifier" -> {
                    val value = lookupIdentifier(child)
                    unknownIn(value)?.let { return it }
                    out.append(formatValue(value)); parts++
                }
                child.type == "string_start" || child.type == "string_end" -> parts++
                !child.isAnonymous -> { out.append(unescape(text(child))); parts++ }
            }
        }
        if (parts == 0) {
            // Leading letters are prefixes and are dropped. The run of quote characters is then
            // removed from the front, and the same run reversed is removed from the end. For
            // `r#"a"#` this gives `#"a"#`, then the quote run `#"`, and the string `a`; `'''x'''`
            // gives `x`.
            val raw = text(node).trimStart { it.isLetter() }
            val quote = raw.takeWhile { it == '"' || it == '\'' || it == '`' || it == '#' }
            return Value.Str(unescape(raw.removePrefix(quote).removeSuffix(quote.reversed())))
        }
        return Value.Str(out.toString())
    }

    /** A number literal: integer forms (hex, octal, binary, type suffixes) stay integral. */
    fun parseNumber(text: String): Value {
        // Underscores are digit separators, and the radix prefix is matched ignoring case.
        var t = text.trim().replace("_", "")
        val radix = when {
            t.startsWith("0x", true) -> 16
            t.startsWith("0o", true) -> 8
            t.startsWith("0b", true) -> 2
            else -> 10
        }
        // Strips a type suffix from the end. For `0xFF_u8` this gives `0xFFu8`, then `0xFF`, then
        // the digits `FF` in radix 16, which is the integral 255.
        t = t.replace(Regex("([iu](8|16|32|64|128|size)|f32|f64)$"), "")
        if (radix != 10) {
            // Drops the `L` or `U` suffixes that a radix literal such as `0x10L` may carry.
            val digits = t.drop(2).trimEnd('l', 'L', 'u', 'U')
            return digits.toBigIntegerOrNull(radix)?.let { Value.Num(BigDecimal(it), true) }
                ?: Value.Unknown("the number `$text` is not read", null)
        }
        // A dot, an exponent, or an `f` or `d` ending marks a decimal. So `10L` reads as the
        // integral 10, while `2.5f` and `1.0` read as decimals that are not integral.
        val decimal = t.contains('.') || t.contains('e', true) || t.endsWith("f", true) || t.endsWith("d", true)
        t = t.trimEnd('l', 'L', 'f', 'F', 'd', 'D', 'u', 'U', 'j', 'J', 'n')
        val number = t.toBigDecimalOrNull() ?: return Value.Unknown("the number `$text` is not read", null)
        // Integral values are given scale 0, so later arithmetic on them keeps whole numbers.
        return Value.Num(if (decimal) number else number.setScale(0, RoundingMode.DOWN), !decimal)
    }

    /** A path such as `i32::MAX` or `Circle::new`: a known name, else the library's, else unknown. */
    fun evalPath(node: SyntaxNode): Value {
        // A dotted or `::` path is looked up by its full text first. The library then gets it with
        // any `std::` prefix dropped, so `std::i32::MAX` is asked for as `i32::MAX`.
        if (node.type == "identifier") return lookupIdentifier(node)
        val path = text(node).trim()
        return lookup(path)
            ?: libraryCall(null, path.substringAfterLast("std::"), emptyList(), node)
            ?: Value.Unknown("`$path` is not known here", needsFor(path))
    }

    // ── statements ──────────────────────────────────────────────────────────

    /** Runs one statement through its rule; a node with none runs as an expression. */
    fun execute(node: SyntaxNode) {
        // Checked before each statement, so once more than MAX_RECORDS steps are recorded, the
        // next statement stops the run. This stop is thrown before the try below.
        if (ran.size > MAX_RECORDS) unknown(node, "The run took more than $MAX_RECORDS steps; the evaluator stops here.", null)
        val handler = syntax.findStatementHandler(node.type)
        try {
            when {
                handler != null -> handler(this, node)
                node.type in containerKinds -> runStatements(statementsOf(node))
                // A node with no rule, several named children, and no declaration or definition in
                // its type is refused rather than guessed. Single-child wrappers, lists and
                // declarations are evaluated as expressions instead.
                syntax.findExpressionHandler(node.type) == null && node.type !in LIST_KINDS && namedChildren(node).size > 1 &&
                    !node.type.contains("declaration") && !node.type.contains("definition") -> unsupported(node)
                else -> runExpression(node, node)
            }
        } catch (e: RuntimeException) {
            // Control signals pass through unchanged. Any other runtime exception from a rule
            // becomes a stopped step that names the exception's class.
            if (e is ReturnSignal || e is ThrowValue || e is ParseAbort || e is BreakSignal || e is ContinueSignal) throw e
            unknown(node, "`${snippet(node, 50)}` could not be evaluated (${e.javaClass.simpleName}).", null)
        }
    }

    fun runStatements(nodes: List<SyntaxNode>) {
        for (node in nodes) {
            // Punctuation is skipped. The dialect's filter may drop a node (null) or hand back a
            // different one, and `statements` or `statement_list` nodes are opened in place.
            if (node.isAnonymous) continue
            val kept = syntax.filterNode(this, node) ?: continue
            if (kept.type in FLAT_KINDS) runStatements(kept.children) else execute(kept)
        }
    }

    /** Evaluates [inner] for its effect and records [wrapper] as one step, unless it recorded its own. */
    fun runExpression(wrapper: SyntaxNode, inner: SyntaxNode): Value {
        val before = ran.size
        val value = evaluate(inner)
        // If evaluation already recorded a step, such as a project call or a nested statement, no
        // second record is added for the wrapper.
        if (ran.size > before) return value
        // The step is a "call" when any descendant is a call kind. A call records its value unless
        // that value is nothing, a statement records no values, and an unknown value marks the
        // step skipped with its reason.
        val kind = if (containsCall(inner)) "call" else "statement"
        if (value is Value.Unknown) note(wrapper, kind, rationale = "Not worked out: ${value.why}.", status = "skipped")
        else note(wrapper, kind, if (value == Value.NothingValue || kind == "statement") emptyList() else listOf("value" to format(value)))
        return value
    }

    /**
     * `handlesType` and `isStatementKind` ask the same question: whether the dialect has a
     * statement rule for the type.
     */
    fun handlesType(type: String): Boolean = syntax.findStatementHandler(type) != null
    fun isStatementKind(kind: String): Boolean = syntax.findStatementHandler(kind) != null

    // ── text ────────────────────────────────────────────────────────────────

    fun text(node: SyntaxNode): String = tree.text(node)
    /**
     * Another name for `text`.
     */
    fun textOf(node: SyntaxNode): String = text(node)

    /** The source text between the end of [a] and the start of [b] (an operator, say). */
    fun textBetween(a: SyntaxNode, b: SyntaxNode): String {
        // Works on byte offsets into the tree's UTF-8 source. Adjacent or overlapping nodes give
        // an empty string, and `a + b` gives ` + `, which `binary` trims to the operator.
        val length = b.startByte() - a.endByte()
        return if (length <= 0) "" else String(tree.bytes(), a.endByte(), length, Charsets.UTF_8)
    }

    fun snippet(node: SyntaxNode, max: Int): String = tree.snippet(node, max)

    // ── signals ─────────────────────────────────────────────────────────────

    /** Returns [value]; the function's own result that is unknown stops the run with what it needs. */
    fun signalReturn(node: SyntaxNode, value: Value): Nothing {
        // A part of the result that is unknown (`return total, err`, `{a, b}`) leaves the result unknown too.
        val part = unknownIn(value)
        // Only the function's own return stops on an unknown part. Inside a function value
        // (bundleDepth above zero) the unknown goes back to its caller as the value. For `return
        // total, err` with `err` unknown, the run stops and asks for what `err` needs.
        if (part != null && bundleDepth == 0) unknown(node, "The result is not known: ${part.why}.", part.needs)
        // An unknown or empty result is recorded without a value.
        note(node, "return", if (value == Value.NothingValue || value is Value.Unknown) emptyList() else listOf("returns" to format(value)))
        throw ReturnSignal(value)
    }

    /** Throws [error] at [node]: recorded as a `throw` step, carried out by [ThrowValue]. */
    fun raise(error: Value, node: SyntaxNode): Nothing {
        // An unknown error value stops the run. A known one travels as a ThrowValue carrying the
        // line, for `runTry` to match against its handlers.
        if (error is Value.Unknown) unknown(node, "What is thrown is not known: ${error.why}.", error.needs)
        note(node, "throw", listOf("throws" to format(error)))
        throw ThrowValue(error, node.startLine)
    }

    /** Throws the dialect's division-by-zero error; null where the language raises none (JS). */
    fun divideByZero(node: SyntaxNode): Value? = dialect.divideByZero()?.let { raise(it, node) }

    fun signalBreak(node: SyntaxNode): Nothing {
        // A jump to a label (`continue@outer`, `break 'a`) or a `break value` is not modelled: it stops here, not a guess.
        if (namedChildren(node).isNotEmpty()) unsupported(node)
        note(node, "statement", rationale = "Leaves the loop.")
        // Caught by `runRound`, which ends the loop without the closing loop record.
        throw BreakSignal
    }

    fun signalContinue(node: SyntaxNode): Nothing {
        if (namedChildren(node).isNotEmpty()) unsupported(node)
        note(node, "statement", rationale = "Goes on with the next round.")
        // `runRound` treats this as a finished round, so a C-style `for` still runs its update
        // before the next test.
        throw ContinueSignal
    }

    fun unsupported(node: SyntaxNode): Nothing =
        unknown(node, "`${snippet(node, 50)}` (${node.type}) is not supported by the evaluator.", null)

    /**
     * Another name for `unsupported`.
     */
    fun fail(node: SyntaxNode): Nothing = unsupported(node)

    /** Stops the run at [node]: [why] it cannot go on, and the value it [needs] to. */
    fun unknown(node: SyntaxNode, why: String, needs: String?): Nothing {
        // The step's kind is guessed from the node type by `statementKind`. The ParseAbort then
        // carries the reason, the needed value and the line out of every enclosing loop, try and
        // call, since each rethrows it.
        note(node, statementKind(node), rationale = why, status = "stopped")
        throw ParseAbort(why, needs, node.startLine)
    }

    /** Records that [node] depends on an unknown value, and goes on. */
    fun possiblyUnsure(node: SyntaxNode, why: String, needs: String?) {
        // Unlike `unknown`, this only records a skipped branch step and returns, so the run goes
        // on.
        note(node, "branch", needs?.let { listOf("needs" to it) } ?: emptyList(), why, status = "skipped")
    }

    // ── records ─────────────────────────────────────────────────────────────

    fun note(
        node: SyntaxNode,
        kind: String,
        values: List<Pair<String, String>> = emptyList(),
        rationale: String = "",
        status: String = "ran",
    ): Ran = Ran(node.startLine, node.endLine, kind, tree.headerText(node, 200), status, values, rationale).also { ran.add(it) }

    // ── variables ───────────────────────────────────────────────────────────

    /** Declares [name] with the value of [init] (null without one) and records the step. */
    fun declareVariable(node: SyntaxNode, name: String, init: SyntaxNode?) {
        // A declaration without an initializer binds the null value.
        val value = init?.let { evaluate(it) } ?: Value.NullValue
        define(name, value)
        noteAssign(node, listOf(name to value))
    }

    fun define(name: String, value: Value) {
        // There is one flat map with no block scopes: a name declared inside a loop or branch
        // stays bound afterwards. Only `callBundle` puts earlier values back, and only for its
        // parameter names.
        variables[name] = value
    }

    /** A local, else a field of `this`, else a constant of the language; null when none is known. */
    fun lookup(name: String): Value? =
        variables[name] ?: (variables["this"] as? Value.Obj)?.fields?.get(name) ?: syntax.lookupConstant(name)

    fun lookupIdentifier(node: SyntaxNode): Value {
        val name = text(node).trim()
        // The first Obj among the names `this`/`self` and `this` and `self` is returned. Failing
        // that, any value stored under the name is returned. Otherwise a new empty Obj is stored
        // under `this`, so later reads of either name share it.
        if (name == "this" || name == "self") {
            // Without fields given, the method's object is empty: its fields read unknown, its methods are still called.
            return listOf(name, "this", "self").firstNotNullOfOrNull { variables[it] as? Value.Obj }
                ?: variables[name] ?: Value.Obj(null).also { variables["this"] = it }
        }
        // An unknown name asks for itself, so the missing value can be supplied by that name.
        return lookup(name) ?: Value.Unknown("`$name` is not known here", name)
    }

    /** `target op= value`: evaluates the right side, applies a compound operator, stores and records it. */
    fun runAssignment(node: SyntaxNode, left: SyntaxNode, right: SyntaxNode, operator: String) {
        // Only the last whitespace-separated word of the operator text is used. `=` and `:=` store
        // the right side as it is. Any other operator ending in `=` is compound: with `x` at 3, `x
        // += 2` applies `+` to 3 and 2 and stores 5. The right side is evaluated before the left.
        val op = operator.trim().split(Regex("\\s+")).last()
        var value = evaluate(right)
        if (op != "=" && op != ":=" && op.endsWith("=")) value = applyOperator(op.dropLast(1), evaluate(left), value, node)
        // The step is recorded under the target's normalized text, such as `cart.total`.
        assignTarget(left, value)
        noteAssign(node, listOf(normalize(text(targetOf(left))) to value))
    }

    /**
     * Another name for `runAssignment`.
     */
    fun assignSingle(node: SyntaxNode, target: SyntaxNode, rhs: SyntaxNode, operator: String) =
        runAssignment(node, target, rhs, operator)

    /** Stores [value] into a name, a member, an element, or a list of targets. */
    fun assignTarget(target: SyntaxNode, value: Value) {
        // `targetOf` may widen a Kotlin target to its whole assignable expression, so that `a.b`
        // is handled as a member.
        val node = targetOf(target)
        val named = namedChildren(node)
        when {
            // Destructuring gives part i the item i. For `a, b = [1]`, `a` gets 1 and `b` gets an
            // Unknown value. A value that is not an Arr leaves every part unknown.
            node.type in PATTERN_KINDS -> {
                val items = (value as? Value.Arr)?.items
                named.forEachIndexed { i, part ->
                    assignTarget(part, items?.getOrNull(i) ?: Value.Unknown("no value is given for `${text(part)}`", null))
                }
            }
            // A Kotlin assignable expression whose last named child is a navigation suffix is a
            // member target, like the other member kinds.
            node.type in MEMBER_KINDS || node.type == "directly_assignable_expression" && named.lastOrNull()?.type == "navigation_suffix" -> {
                val (objectNode, nameNode) = memberParts(node)
                // Storing into an unknown owner does nothing and the run goes on. A null owner
                // raises the dialect's null error, and any other kind of owner is refused.
                when (val owner = evaluate(objectNode)) {
                    is Value.Obj -> {
                        val name = text(nameNode).trim()
                        owner.fields[name] = value
                        // A field of `this` is also seeded as a name of its own: both stay the same.
                        if (owner === variables["this"] && name in variables) variables[name] = value
                    }
                    is Value.Unknown -> {}
                    Value.NullValue -> raise(dialect.nullError(text(nameNode).trim()), node)
                    else -> unsupported(node)
                }
            }
            node.type in SUBSCRIPT_KINDS || node.type == "directly_assignable_expression" -> {
                // Grammars name the container and index fields differently, so each name is tried
                // in turn before falling back to the first and last named child. A Kotlin indexing
                // suffix is unwrapped to its expression.
                val containerNode = node.child("array") ?: node.child("object") ?: node.child("value") ?: node.child("operand") ?: named.first()
                val indexNode = (node.child("index") ?: node.child("subscript") ?: named.last()).let {
                    if (it.type == "indexing_suffix") it.firstNamedChild() ?: it else it
                }
                val container = evaluate(containerNode)
                val index = evaluate(indexNode)
                // An unknown container or index stores nothing and does not stop the run.
                if (container is Value.Unknown || index is Value.Unknown) return
                when (container) {
                    is Value.Obj -> container.fields[formatValue(index)] = value
                    is Value.Arr -> {
                        val i = indexIn(container.items.size, index, node)
                        @Suppress("UNCHECKED_CAST")
                        val items = container.items as? MutableList<Value> ?: unsupported(node)
                        items[i] = value
                    }
                    else -> unsupported(node)
                }
            }
            else -> {
                // Inside a method, a name that is a field of `this` updates the field. The local
                // is set too when it already exists or the name is not a field. With no `this`, or
                // for a new name, only the local is set.
                val name = text(node).trim()
                val self = variables["this"] as? Value.Obj
                if (self != null && name in self.fields) self.fields[name] = value
                if (self == null || name in variables || name !in self.fields) variables[name] = value
            }
        }
    }

    /** Records bindings already made; [fromCall] tells that the values come from a call. */
    fun assignAll(node: SyntaxNode, bindings: List<Pair<String, Value>>, fromCall: Boolean) {
        // The reason "From a call." marks values bound from a call's result.
        noteAssign(node, bindings, if (fromCall) "From a call." else "")
    }

    /**
     * An impure binding, one that contains a call, is recorded as coming from a call.
     */
    fun runWithBindings(node: SyntaxNode, bindings: List<Pair<String, Value>>, isPure: Boolean) =
        assignAll(node, bindings, fromCall = !isPure)

    fun containsCall(node: SyntaxNode): Boolean = node.descendants().any { it.type in CALL_KINDS }
    fun isPure(node: SyntaxNode): Boolean = !containsCall(node)

    /**
     * A text test, so both `++x` and `x--`, written before or after the operand, count.
     */
    fun isIncrementOrDecrement(node: SyntaxNode): Boolean {
        val t = text(node).trim()
        return t.startsWith("++") || t.startsWith("--") || t.endsWith("++") || t.endsWith("--")
    }

    /** `i++` / `--i`: adds or takes one and records the step. */
    fun applyUpdate(node: SyntaxNode) {
        // The step goes through `applyOperator` with plus or minus one, so the dialect's number
        // rules apply. With `i` at 4, `i--` stores and records 3.
        val target = node.child("argument") ?: node.child("operand") ?: node.firstNamedChild() ?: unsupported(node)
        val old = evaluate(target)
        val step = if (text(node).contains("++")) 1L else -1L
        val value = applyOperator("+", old, Value.Num(BigDecimal.valueOf(step), true), node)
        assignTarget(target, value)
        noteAssign(node, listOf(normalize(text(target)) to value))
    }

    // ── branches and loops ──────────────────────────────────────────────────

    /** Runs the branch that [cond] picks; alternatives may be `elif`/`else` clauses or plain nodes. */
    fun runIf(node: SyntaxNode, cond: SyntaxNode, thenBranch: SyntaxNode?, elseBranch: List<SyntaxNode>) {
        // `decide` records each condition that is tested. A Python `elif` clause is tried in turn
        // and its consequence runs when it holds. The first alternative that is not an `elif` is
        // the else branch and runs without a test.
        if (decide(node, cond)) {
            thenBranch?.let { runBranch(it) }
            return
        }
        for (alternative in elseBranch) {
            val elifCondition = alternative.child("condition")
            if (alternative.type == "elif_clause" && elifCondition != null) {
                if (decide(alternative, elifCondition)) {
                    alternative.child("consequence")?.let { runBranch(it) }
                    return
                }
                continue
            }
            runBranch(alternative)
            return
        }
    }

    /** The truth of a condition's value; an unknown or non-boolean value stops the run at [node]. */
    fun isTruthy(value: Value, condNode: SyntaxNode, node: SyntaxNode): Boolean {
        // Parentheses are stripped only for the message. An unknown value stops the run, asking
        // for what it needs or else for the condition's own text. A value the dialect gives no
        // truth for also stops the run.
        val shown = snippet(unparenthesized(condNode), 50)
        if (value is Value.Unknown) {
            unknown(node, "Which way `$shown` goes is not known: ${value.why}.", value.needs ?: needsFor(shown))
        }
        return dialect.truthy(value) ?: unknown(node, "`$shown` is ${format(value, 40)}, not true or false.", null)
    }

    /** The dialect's truth of a value, or null when it has none. */
    fun isTruthy(value: Value): Boolean? = dialect.truthy(value)

    /**
     * The condition is evaluated again before each round. If a loop runs twice, it records Round
     * 1, Round 2, then the condition false and "The loop ends after 2 rounds.". A break ends the
     * loop without that last record.
     */
    fun runWhile(node: SyntaxNode, cond: SyntaxNode, body: SyntaxNode?) {
        var round = 0
        while (true) {
            val holds = isTruthy(evaluate(cond), cond, node)
            if (!holds) {
                note(node, "loop", listOf(snippet(cond, 50) to "false"), "The loop ends after $round round${plural(round)}.")
                return
            }
            round = nextRound(node, round, listOf(snippet(cond, 50) to "true"))
            if (!runRound(body)) return
        }
    }

    /**
     * A loop with no condition ends only through a break, another signal, or the MAX_ROUNDS stop
     * in `nextRound`.
     */
    fun runLoop(node: SyntaxNode, body: SyntaxNode?) {
        var round = 0
        while (true) {
            round = nextRound(node, round, emptyList())
            if (!runRound(body)) return
        }
    }

    /** `for (init; cond; update)`: the caller has run the init. */
    fun runFor(node: SyntaxNode, condition: SyntaxNode?, update: SyntaxNode?, body: SyntaxNode?) {
        // An anonymous condition, as in `for (;;)`, counts as absent, so every round runs. The
        // update runs after each round, including one ended by continue, but not after a break.
        val cond = condition?.takeIf { !it.isAnonymous }
        var round = 0
        while (true) {
            if (cond != null && !isTruthy(evaluate(cond), cond, node)) {
                note(node, "loop", listOf(snippet(cond, 50) to "false"), "The loop ends after $round round${plural(round)}.")
                return
            }
            round = nextRound(node, round, cond?.let { listOf(snippet(it, 50) to "true") } ?: emptyList())
            if (!runRound(body)) return
            update?.let { execute(it) }
        }
    }

    /** `for (name in iterable)`: [bindItem] binds each element before the body runs. */
    fun iterateLoop(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, bindItem: (Value) -> Unit) {
        // The iterable is evaluated once, before the first round.
        val items = itemsOf(node, iterable, evaluate(iterable), keys = false)
        runEach(node, name, items, body, bindItem)
    }

    /**
     * This and the next two functions forward unchanged to `iterateLoop`.
     */
    fun forEachElement(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, bindItem: (Value) -> Unit) =
        iterateLoop(node, name, iterable, body, bindItem)

    fun iterate(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, bindItem: (Value) -> Unit) =
        iterateLoop(node, name, iterable, body, bindItem)

    fun forEachItem(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, bindItem: (Value) -> Unit) =
        iterateLoop(node, name, iterable, body, bindItem)

    /** JS `for…in` ([inOperator]: the keys) and `for…of` (the values). */
    fun bindAndRun(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, inOperator: Boolean, bindItem: (Value) -> Unit) {
        // With `inOperator`, a list yields its indexes as strings "0", "1", and so on, and an
        // object yields its field names.
        runEach(node, name, itemsOf(node, iterable, evaluate(iterable), keys = inOperator), body, bindItem)
    }

    /** [count] rounds; [bindRound] binds round i's names and gives them for the record. */
    fun loopOver(node: SyntaxNode, count: Int, body: SyntaxNode?, bindRound: (Int) -> List<Pair<String, String>>) {
        for (i in 0 until count) {
            // `bindRound` runs before `nextRound` records the round, so the round's record shows
            // the names bound for it.
            nextRound(node, i, bindRound(i))
            if (!runRound(body)) return
        }
        note(node, "loop", rationale = "The loop ends after $count round${plural(count)}.")
    }

    /** try / catch / finally (also Python's `except` and `else`); the value of the branch that ran (Kotlin's `try` is an expression). */
    fun runTry(node: SyntaxNode): Value {
        // The body is found by field name or as the first block-like child, and the handlers are
        // the catch, except and catch_block children in source order.
        val body = node.child("body") ?: node.findChild(*BLOCK_KINDS)
        val handlers = node.children.filter { it.type in CATCH_KINDS }
        val finallyClause = node.children.firstOrNull { it.type == "finally_clause" || it.type == "finally_block" }
        var value: Value = Value.NothingValue
        // The inner try catches only values thrown by the body or Python's `else` clause. `else`
        // runs only when the body threw nothing. The first handler that `catches` the value runs,
        // binds the caught name, and gives the try its value. An unmatched value is thrown on.
        val pending: RuntimeException? = try {
            try {
                value = body?.let { branchValue(it) } ?: Value.NothingValue
                node.children.firstOrNull { it.type == "else_clause" }?.let { runBranch(it) }
            } catch (thrown: ThrowValue) {
                val handler = handlers.firstOrNull { catches(it, thrown.value) } ?: throw thrown
                catchName(handler)?.let { define(it, thrown.value) }
                note(handler, "branch", listOf("caught" to format(thrown.value)), "Catches the error thrown on line ${thrown.line}.")
                value = (handler.child("body") ?: handler.findChild(*BLOCK_KINDS))?.let { branchValue(it) } ?: Value.NothingValue
            }
            null
        } catch (stop: ParseAbort) {
            // A stop leaves at once, before the finally clause below.
            throw stop
        } catch (signal: RuntimeException) {
            if (signal !is ReturnSignal && signal !is ThrowValue && signal !is BreakSignal && signal !is ContinueSignal) throw signal
            // A return, a thrown value (from a handler or unmatched), a break or a continue is
            // held while finally runs, then rethrown. With `try { return 1 } finally { log() }`,
            // `log()` runs and then the return goes on. Any other runtime exception passes
            // straight through.
            signal
        }
        finallyClause?.let { clause -> (clause.child("body") ?: clause.findChild(*BLOCK_KINDS))?.let { runBranch(it) } }
        pending?.let { throw it }
        return value
    }

    // ── values ──────────────────────────────────────────────────────────────

    fun valuesEqual(a: Value, b: Value): Boolean = when {
        // An unknown value equals nothing, not even itself. Numbers compare by value, so 1 equals
        // 1.0. Lists compare item by item. Objects are equal when they are the same object or
        // share a type, keys and equal values. Null and nothing equal each other.
        a is Value.Unknown || b is Value.Unknown -> false
        a is Value.Num && b is Value.Num -> a.v.compareTo(b.v) == 0
        a is Value.Arr && b is Value.Arr -> a.items.size == b.items.size && a.items.indices.all { valuesEqual(a.items[it], b.items[it]) }
        a is Value.Obj && b is Value.Obj -> a === b || a.type == b.type && a.fields.keys == b.fields.keys &&
            a.fields.all { (k, v) -> valuesEqual(v, b.fields.getValue(k)) }
        isNullish(a) && isNullish(b) -> true
        else -> a == b
    }

    /** `left op right`; `&&`, `||`, `?:` and `??` evaluate their right side only when needed. */
    fun binary(node: SyntaxNode): Value {
        val named = namedChildren(node)
        val leftNode = node.child("left") ?: named.firstOrNull() ?: unsupported(node)
        val rightNode = node.child("right") ?: named.lastOrNull()?.takeIf { it !== leftNode } ?: unsupported(node)
        // The operator comes from its field or from the text between the operands, and `&&`, `||`,
        // `?:` and `??` evaluate their right side only when needed.
        val op = node.child("operator")?.let { text(it) } ?: textBetween(leftNode, rightNode).trim()
        val left = evaluate(leftNode)
        when (op) {
            "&&", "and", "||", "or" -> {
                if (left is Value.Unknown) return left
                val truth = dialect.truthy(left) ?: return Value.Unknown("`${snippet(leftNode, 40)}` is not true or false", null)
                val and = op == "&&" || op == "and"
                // When the left side decides (false for `&&`, true for `||`), the right side is
                // never evaluated. With looseTruth the deciding operand itself is the value,
                // otherwise a Bool. The same holds for the right side below, which is returned as
                // it is when unknown.
                if (truth != and) return if (dialect.looseTruth) left else Value.Bool(truth)
                val right = evaluate(rightNode)
                if (dialect.looseTruth || right is Value.Unknown) return right
                return dialect.truthy(right)?.let { Value.Bool(it) } ?: right
            }
            "?:", "??" -> return if (isNullish(left)) evaluate(rightNode) else left
            "instanceof" -> return if (left is Value.Unknown) left else Value.Bool(isInstanceOf(left, text(rightNode).trim()))
        }
        // Every other operator evaluates both sides, left first.
        return applyOperator(op, left, evaluate(rightNode), node)
    }

    /** `!x`, `-x`, `not x`, `++x`… (the language's registry may take the operator first). */
    fun unary(node: SyntaxNode): Value {
        if (isIncrementOrDecrement(node)) {
            applyUpdate(node)
            // After the update, the target is evaluated again and that value is returned.
            return evaluate(node.child("argument") ?: node.child("operand") ?: node.firstNamedChild() ?: unsupported(node))
        }
        val operandNode = node.child("argument") ?: node.child("operand") ?: namedChildren(node).lastOrNull() ?: unsupported(node)
        // Without an operator field, the operator is the text from the node's start to the
        // operand, such as `not` in `not x`.
        val op = node.child("operator")?.let { text(it) } ?: text(node).substring(0, (operandNode.startByte() - node.startByte()).coerceAtLeast(0)).trim()
        val operand = evaluate(operandNode)
        if (operand is Value.Unknown) return operand
        // The dialect's rule is asked first, and the cases below cover only what it leaves.
        syntax.applyUnaryOperator(this, op, operand)?.let { return it }
        return when (op) {
            "!", "not" -> dialect.truthy(operand)?.let { Value.Bool(!it) } ?: Value.Unknown("`${snippet(node, 40)}` is not true or false", null)
            "-" -> (operand as? Value.Num)?.let { Value.Num(it.v.negate(), it.integral) } ?: notEvaluated(node)
            "+", "&", "*", "&mut" -> operand
            "~", "^" -> (operand as? Value.Num)?.takeIf { it.integral }?.let { Value.Num(BigDecimal(it.v.toBigInteger().not()), true) } ?: notEvaluated(node)
            else -> notEvaluated(node)
        }
    }

    /** Applies a binary operator under the dialect's rules (the registry may take it first). */
    fun applyOperator(op: String, left: Value, right: Value, node: SyntaxNode): Value {
        // Unknown values pass through before any rule is asked, the left one first.
        if (left is Value.Unknown) return left
        if (right is Value.Unknown) return right
        syntax.applyBinaryOperator(this, op, left, right, node)?.let { return it }
        when (op) {
            "==", "===", "is" -> return Value.Bool(if (op == "===") strictEqual(left, right) else valuesEqual(left, right))
            "!=", "!==", "is not" -> return Value.Bool(if (op == "!==") !strictEqual(left, right) else !valuesEqual(left, right))
            "in", "not in" -> return containedIn(right, left)?.let { Value.Bool(it == (op == "in")) } ?: notEvaluated(node)
            "..", "..=", "..<" -> return rangeOf(left, right, op == "..=" || op == ".." && dialect.rangeIncludesEnd, node)
            "&&", "and" -> return Value.Bool(dialect.truthy(left) == true && dialect.truthy(right) == true)
            "||", "or" -> return Value.Bool(dialect.truthy(left) == true || dialect.truthy(right) == true)
        }
        // Text joining applies when both sides are strings, or when one is and the dialect's
        // plusJoinsAnything lets `"a" + 1` give `"a1"`. A side holding an unknown part makes the
        // result unknown.
        if (op == "+" && (left is Value.Str || right is Value.Str) && (dialect.plusJoinsAnything || left is Value.Str && right is Value.Str)) {
            return unknownIn(left) ?: unknownIn(right) ?: Value.Str(formatValue(left) + formatValue(right))
        }
        if (op == "+" && left is Value.Arr && right is Value.Arr) return Value.Arr((left.items + right.items).toMutableList())
        // The repeat count is clamped to 0..1000, so `"ab" * 3` gives `"ababab"` and a negative
        // count gives `""`.
        if (op == "*" && left is Value.Str && right is Value.Num) return Value.Str(left.s.repeat(right.v.toInt().coerceIn(0, 1000)))
        if (left is Value.Str && right is Value.Str && op in setOf("<", ">", "<=", ">=")) {
            return Value.Bool(compare(op, left.s.compareTo(right.s)))
        }
        if (isNullish(left) || isNullish(right)) {
            // Arithmetic with null raises the dialect's null error where nullArithmeticThrows is
            // set, and is unknown elsewhere.
            if (dialect.nullArithmeticThrows) raise(dialect.nullError(op), node)
            return notEvaluated(node)
        }
        // Booleans count as the integral 0 or 1, so true plus 1 gives 2. A result is integral only
        // when both sides are.
        val a = (left as? Value.Num) ?: (left as? Value.Bool)?.let { Value.Num(if (it.b) BigDecimal.ONE else BigDecimal.ZERO, true) } ?: return notEvaluated(node)
        val b = (right as? Value.Num) ?: (right as? Value.Bool)?.let { Value.Num(if (it.b) BigDecimal.ONE else BigDecimal.ZERO, true) } ?: return notEvaluated(node)
        val integral = a.integral && b.integral
        return when (op) {
            "+" -> Value.Num(a.v.add(b.v), integral)
            "-" -> Value.Num(a.v.subtract(b.v), integral)
            "*" -> Value.Num(a.v.multiply(b.v), integral)
            "/" -> when {
                // Only Python raises for a decimal divisor of zero; elsewhere that gives Infinity.
                b.v.signum() == 0 && (integral || dialect == Dialect.PYTHON) ->
                    divideByZero(node) ?: Value.Unknown("`${snippet(node, 40)}` divides by zero (not a finite number)", null)
                // A decimal zero divisor outside Python does not raise, so the result is left
                // unknown.
                b.v.signum() == 0 -> Value.Unknown("`${snippet(node, 40)}` divides by zero (not a finite number)", null)
                // Integer division rounds toward zero: 7/2 gives 3 and -7/2 gives -3. Otherwise
                // DECIMAL64 division gives 7/2 as 3.5, which is not integral.
                integral && dialect.integerDivision -> Value.Num(a.v.divide(b.v, 0, RoundingMode.DOWN), true)
                else -> Value.Num(a.v.divide(b.v, MathContext.DECIMAL64), false)
            }
            "%" -> if (b.v.signum() == 0) divideByZero(node) ?: Value.Unknown("`${snippet(node, 40)}` is NaN", null)
            else Value.Num(a.v.remainder(b.v), integral)
            "<", ">", "<=", ">=" -> Value.Bool(compare(op, a.v.compareTo(b.v)))
            "&", "|", "^", "<<", ">>" -> if (!integral) notEvaluated(node) else {
                // Bitwise operators work on whole numbers only, and shift counts come from the
                // right side's int value.
                val x = a.v.toBigInteger()
                val y = b.v.toBigInteger()
                Value.Num(BigDecimal(when (op) {
                    "&" -> x.and(y)
                    "|" -> x.or(y)
                    "^" -> x.xor(y)
                    "<<" -> x.shiftLeft(y.toInt())
                    else -> x.shiftRight(y.toInt())
                }), true)
            }
            "**" -> Value.Num(a.v.pow(b.v.toInt().coerceIn(0, 999)), integral)
            else -> notEvaluated(node)
        }
    }

    /** The range from [left] to [right] stepping by [step] (`until` leaves the end out, `downTo` keeps it). */
    fun rangeOf(left: Value, right: Value, inclusive: Boolean, node: SyntaxNode, step: Int = 1): Value {
        // Unknown ends pass through first. Both ends must be integral numbers, or the range is not
        // evaluated.
        if (left is Value.Unknown) return left
        if (right is Value.Unknown) return right
        val from = (left as? Value.Num)?.takeIf { it.integral }?.v?.toLong() ?: return notEvaluated(node)
        val to = (right as? Value.Num)?.takeIf { it.integral }?.v?.toLong() ?: return notEvaluated(node)
        // `last` is the final value the range reaches. From 1 up to 4 exclusive with step 1,
        // `last` is 3 and `count` is 3, giving [1, 2, 3]. With step -1 from 10 to 1 inclusive,
        // `count` is 10. From 5 to 3 inclusive with step 1, `count` is -1 and is raised to 0,
        // giving an empty list.
        val last = if (inclusive) to else to - step
        val count = (last - from) / step + 1
        if (count > MAX_RANGE) return Value.Unknown("the range `${snippet(node, 40)}` is too long to list", null)
        return Value.Arr(MutableList(count.coerceAtLeast(0).toInt()) { Value.fromLong(from + it * step.toLong()) })
    }

    /**
     * A list looks for an equal item, text looks for a substring, and an object looks for a key.
     * Any other container gives null, which makes `in` not evaluated.
     */
    fun containedIn(container: Value, element: Value): Boolean? = when (container) {
        is Value.Arr -> container.items.any { valuesEqual(it, element) }
        is Value.Str -> (element as? Value.Str)?.let { container.s.contains(it.s) }
        is Value.Obj -> formatValue(element) in container.fields
        else -> null
    }

    /**
     * Qualified names are reduced to their last part. In a dialect where primitives are not
     * instances, numbers, strings and booleans are instances of nothing. An object without a type
     * counts as a map.
     */
    fun isInstanceOf(value: Value, typeName: String): Boolean {
        val name = typeName.substringAfterLast('.')
        if (!dialect.primitivesAreInstances && value !is Value.Obj && value !is Value.Arr) return false
        return when (value) {
            is Value.Num -> name in setOf("Number", "Any", "Object", "Comparable") ||
                if (value.integral) name in INTEGER_TYPES else name in DECIMAL_TYPES
            is Value.Str -> name in setOf("String", "CharSequence", "Any", "Object", "str", "Comparable")
            is Value.Bool -> name in setOf("Boolean", "Any", "Object", "bool")
            is Value.Arr -> name in LIST_TYPES || name in setOf("Any", "Object")
            is Value.Obj -> name in setOf("Any", "Object") || value.type?.substringAfterLast('.') == name ||
                value.type == null && name in setOf("Map", "MutableMap", "HashMap", "dict")
            else -> false
        }
    }

    /**
     * A module-like owner such as `Math` sends the full text, for example `Math.PI`, to the
     * library without evaluating the owner.
     */
    fun memberAccess(node: SyntaxNode): Value {
        val (objectNode, nameNode) = memberParts(node)
        val name = text(nameNode).trim()
        val ownerText = text(objectNode).trim()
        if (isModule(ownerText)) {
            return libraryCall(null, "$ownerText.$name", emptyList(), node) ?: notEvaluated(node)
        }
        return when (val owner = evaluate(objectNode)) {
            is Value.Unknown -> owner
            Value.NullValue, Value.NothingValue ->
                if (text(node).contains("?.")) Value.NullValue else raise(dialect.nullError(name), node)
            is Value.Obj -> owner.fields[name] ?: libraryCall(owner, name, emptyList(), node)
                ?: Value.Unknown("`${normalize(text(node))}` is not set", needsFor(text(node)))
            else -> libraryCall(owner, name, emptyList(), node) ?: notEvaluated(node)
        }
    }

    /** A call: a local function value, a project function through [resolveCall], or the library. */
    fun call(node: SyntaxNode): Value {
        // The dialect's parseCall gives the callee's name, its receiver node, its arguments and
        // whether the call is optional. A null means this is no call it reads.
        val spec = syntax.parseCall(this, node) ?: return notEvaluated(node)
        val receiverNode = spec.target
        val receiverText = receiverNode?.let { text(it).trim() }
        val module = receiverText?.takeIf { isModule(it) }
        // `Util.clamp(v)`, `Rates.rate(k)`: a name that is no variable may be a class or object of the project.
        val owner = receiverText?.takeIf { module == null && receiverNode.type.endsWith("identifier") && it != "self" && lookup(it) == null }
        val receiver = if (receiverNode == null || module != null || owner != null) null else evaluate(receiverNode)
        if (receiver is Value.Unknown) return receiver
        // An optional call, such as one through `?.`, on a null receiver gives null without
        // running anything.
        if (receiver != null && isNullish(receiver) && spec.optional) return Value.NullValue
        val args = arguments(node, spec)
        // Any unknown argument makes the call unknown before any function is asked, and no step is
        // recorded for it.
        args.firstOrNull { it is Value.Unknown }?.let { return it }
        // When no project function has that name, the receiver name itself is looked up, which
        // gives an unknown value that asks for it.
        if (owner != null) return projectCall(node, spec.name, null, args) ?: lookupIdentifier(receiverNode!!)
        // A function value held in a local, or in a field of the receiver on the next line, is
        // called directly.
        if (receiver == null && module == null) (lookup(spec.name) as? Value.Bundle)?.let { return callBundle(it, args) }
        if (receiver is Value.Obj) (receiver.fields[spec.name] as? Value.Bundle)?.let { return callBundle(it, args) }
        // A module call asks the library by full name first, then the project by bare name.
        if (module != null) {
            return libraryCall(null, "$module.${spec.name}", args, node)
                ?: projectCall(node, spec.name, null, args)
                ?: notEvaluated(node)
        }
        // A receiver that is text, a list or a number goes to the library first, so its methods
        // are not mistaken for project functions.
        if (receiver != null && receiver !is Value.Obj) {
            libraryCall(receiver, spec.name, args, node)?.let { return it }
        }
        // A call without a receiver inside a method runs on the same object.
        projectCall(node, spec.name, receiver ?: variables["this"] as? Value.Obj, args)?.let { return it }
        // A null receiver that no project function takes raises the dialect's null error.
        if (receiver != null && isNullish(receiver)) raise(dialect.nullError(spec.name), node)
        // The dialect's alias is tried before the written name. An error type such as
        // `ValueError("bad")` becomes an error value only when the call has no receiver.
        return (if (spec.alias != spec.name) libraryCall(receiver, spec.alias, args, node) else null)
            ?: libraryCall(receiver, spec.name, args, node)
            ?: errorOf(spec.name.takeIf { receiver == null }, args)
            ?: Value.Unknown("`${snippet(node, 50)}` is neither a function of the project nor one the evaluator knows", needsFor(text(node)))
    }

    /** `new T(args)`: a project constructor, a library one, else an object of that type. */
    fun newObject(node: SyntaxNode): Value {
        val typeNode = node.child("constructor") ?: node.child("type") ?: namedChildren(node).firstOrNull() ?: unsupported(node)
        // Type arguments are dropped, so `ArrayList<Int>` is built as `ArrayList`.
        val typeName = text(typeNode).substringBefore('<').trim()
        val argsNode = node.child("arguments") ?: node.findChild("argument_list", "arguments")
        val args = argsNode?.let { a -> namedChildren(a).mapNotNull { syntax.filterNode(this, it) }.map { evaluate(it) } } ?: emptyList()
        args.firstOrNull { it is Value.Unknown }?.let { return it }
        projectCall(node, typeName, null, args)?.let { return it }
        libraryCall(null, typeName, args, node)?.let { return it }
        val short = typeName.substringAfterLast('.')
        // When no constructor is found, the result falls back on the type name: a name ending in
        // `List` or `Set`, or `Array`, gives an empty list, a name ending in `Map` gives an
        // untyped object, and any other gives an empty object of that type.
        return errorOf(short, args) ?: when {
            short.endsWith("List") || short.endsWith("Set") || short == "Array" -> Value.Arr(mutableListOf())
            short.endsWith("Map") -> Value.Obj(null)
            else -> Value.Obj(short)
        }
    }

    /** `array[index]` under the dialect's index rules. */
    fun subscript(node: SyntaxNode, array: SyntaxNode, index: SyntaxNode): Value {
        val container = evaluate(array)
        if (container is Value.Unknown) return container
        // A slice index is read bound by bound in `slice`, so it is not evaluated here as a whole.
        if (index.type == "slice") return slice(node, container, index)
        val key = evaluate(index)
        if (key is Value.Unknown) return key
        // A list index out of range in JS gives the null value, and elsewhere `indexIn` raises.
        // Text gives a one-character string. A missing object key raises KeyError in Python and
        // gives null elsewhere.
        return when (container) {
            is Value.Arr -> container.items.getOrNull(indexIn(container.items.size, key, node)) ?: Value.NullValue
            is Value.Str -> Value.Str(container.s[indexIn(container.s.length, key, node)].toString())
            is Value.Obj -> container.fields[formatValue(key)]
                ?: if (dialect == Dialect.PYTHON) raise(makeError("KeyError", formatValue(key)), node) else Value.NullValue
            Value.NullValue, Value.NothingValue -> raise(dialect.nullError(snippet(index, 20)), node)
            else -> notEvaluated(node)
        }
    }

    /** Python's `xs[start:stop:step]`: missing bounds take the ends, negative ones count from the end. */
    private fun slice(node: SyntaxNode, container: Value, index: SyntaxNode): Value {
        val bounds = arrayOfNulls<Value>(3)
        var part = 0
        // Colons count the parts, and every later part lands in the step slot. `xs[1:]` sets only
        // the start and `xs[::2]` only the step.
        for (child in index.children) {
            if (child.isAnonymous) { if (text(child) == ":") part++ } else bounds[part.coerceAtMost(2)] = evaluate(child)
        }
        bounds.firstOrNull { it is Value.Unknown }?.let { return it }
        val items = when (container) {
            is Value.Arr -> container.items
            is Value.Str -> container.s.map { Value.Str(it.toString()) }
            else -> return notEvaluated(node)
        }
        val step = (bounds[2] as? Value.Num)?.v?.toInt() ?: 1
        // A step of zero raises ValueError.
        if (step == 0) raise(makeError("ValueError", "slice step cannot be zero"), node)
        val n = items.size
        // A negative bound counts from the end. A forward step clamps bounds to 0..n, and a
        // backward one to -1..n-1. With five items, `xs[::-1]` runs from 4 down to 0, and
        // `xs[-2:]` starts at 3 and picks items 3 and 4.
        fun clamp(v: Value?, default: Int): Int {
            val i = (v as? Value.Num)?.v?.toInt() ?: return default
            val j = if (i < 0) i + n else i
            return if (step > 0) j.coerceIn(0, n) else j.coerceIn(-1, n - 1)
        }
        val start = clamp(bounds[0], if (step > 0) 0 else n - 1)
        val stop = clamp(bounds[1], if (step > 0) n else -1)
        val picked = generateSequence(start) { it + step }.takeWhile { if (step > 0) it < stop else it > stop }.map { items[it] }.toList()
        // Sliced text is joined back into one string.
        return if (container is Value.Str) Value.Str(picked.joinToString("") { (it as Value.Str).s }) else Value.Arr(picked.toMutableList())
    }

    // ── closures ────────────────────────────────────────────────────────────

    fun createFunction(node: SyntaxNode): Value = syntax.evalLambda(this, node)

    /** A function value: its parameter names ([implicitNames] when it declares none), body and label. */
    fun lambdaOf(node: SyntaxNode, implicitNames: List<String>): Value.Bundle {
        // Parameters are found by field name or by known list kinds. A lone identifier parameter,
        // as in `x => x * 2`, is the single name. With no declared names the implicit ones apply,
        // such as `it`.
        val params = node.child("parameters") ?: node.child("parameter")
            ?: node.findChild("lambda_parameters", "function_value_parameters", "closure_parameters", "formal_parameters")
        val names = when {
            params == null -> emptyList()
            params.type.endsWith("identifier") -> listOf(text(params).trim())
            else -> namedChildren(params).mapNotNull { parameterName(it) }
        }
        // Without a body field or a known body child, the node itself serves as the body.
        val body = node.child("body") ?: node.findChild("statements", "function_body", "block") ?: node
        return Value.Bundle(names.ifEmpty { implicitNames }, body, snippet(node, 40))
    }

    /**
     * A function value with no implicit parameter names.
     */
    fun evaluateBundle(node: SyntaxNode): Value.Bundle = lambdaOf(node, emptyList())

    /** Calls a function value with [args] bound to its names; the names' earlier values come back after. */
    fun callBundle(bundle: Value.Bundle, args: List<Value>): Value {
        // The previous value of each parameter name is saved, with null meaning it was unbound. A
        // missing argument binds an Unknown value that asks for that name, and extra arguments are
        // ignored.
        val saved = bundle.names.associateWith { variables[it] }
        bundle.names.forEachIndexed { i, name -> variables[name] = args.getOrElse(i) { Value.Unknown("`$name` was not passed", name) } }
        bundleDepth++
        try {
            val body = bundle.scope
            // A block body gives the value of its tail or last expression, and any other body is
            // evaluated as an expression.
            return if (body.type in containerKinds || body.type == "lambda_literal") evaluateBlock(body, false) else evaluate(body)
        } catch (ret: ReturnSignal) {
            // In Kotlin a `return` inside the function value leaves the enclosing function as
            // well, so the signal goes on. In other dialects it is the value's result.
            if (dialect == Dialect.KOTLIN) throw ret
            return ret.value
        } finally {
            // Only the parameter names are put back, and names that were unbound are removed.
            // Other names the body assigned stay in the shared map.
            bundleDepth--
            saved.forEach { (name, value) -> if (value == null) variables.remove(name) else variables[name] = value }
        }
    }

    /**
     * Another name for `callBundle`.
     */
    fun evaluate(bundle: Value.Bundle, args: List<Value>): Value = callBundle(bundle, args)

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun namedChildren(node: SyntaxNode): List<SyntaxNode> = node.children.filter { !it.isAnonymous }

    /** The statements of a block: its named children, with Kotlin `statements` and Go `statement_list` opened. */
    private fun statementsOf(node: SyntaxNode): List<SyntaxNode> = node.children.filter { !it.isAnonymous || it.type == "null" }
        .filter { it.type !in skippedNodeTypes && it.fieldName == null || it.fieldName == "body" }
        .flatMap { if (it.type in FLAT_KINDS) statementsOf(it) else listOf(it) }

    private fun runBranch(node: SyntaxNode) {
        when {
            // An else clause is opened to its body, or to its first named child, and that is run
            // as a branch.
            node.type == "else_clause" -> (node.child("body") ?: node.firstNamedChild())?.let { runBranch(it) }
            node.type in containerKinds -> runStatements(statementsOf(node))
            else -> execute(node)
        }
    }

    /** Runs a branch like [runBranch], and gives the value of its last expression. */
    private fun branchValue(node: SyntaxNode): Value {
        val statements = if (node.type in containerKinds) statementsOf(node) else listOf(node)
        runStatements(statements.dropLast(1))
        val last = statements.lastOrNull() ?: return Value.NothingValue
        // `-1` is a prefix expression, whose statement rule is only for `++`/`--`: its value is kept.
        val operand = last.type in UPDATE_KINDS && !isIncrementOrDecrement(last)
        // A last node that is only a statement, or a nested block, is executed and gives nothing.
        // Every other last node is recorded by `runExpression`, and its value is the branch's
        // value, as for Kotlin's `try` expression.
        if (syntax.findStatementHandler(last.type) != null && !operand || last.type in containerKinds) {
            execute(last)
            return Value.NothingValue
        }
        return runExpression(last, last)
    }

    private fun decide(node: SyntaxNode, cond: SyntaxNode): Boolean {
        val taken = isTruthy(evaluate(cond), cond, node)
        // Each branch step records the condition's text with "true" or "false".
        note(node, "branch", listOf(snippet(unparenthesized(cond), 50) to taken.toString()),
            if (taken) "The condition holds." else "The condition does not hold.")
        return taken
    }

    private fun unparenthesized(node: SyntaxNode): SyntaxNode =
        if (node.type == "parenthesized_expression") node.firstNamedChild() ?: node else node

    /** Runs one loop round; false when a `break` ended the loop. */
    private fun runRound(body: SyntaxNode?): Boolean = try {
        // A break ends the loop (false). A continue only cuts the round short (true).
        body?.let { runBranch(it) }
        true
    } catch (_: BreakSignal) {
        false
    } catch (_: ContinueSignal) {
        true
    }

    private fun nextRound(node: SyntaxNode, round: Int, values: List<Pair<String, String>>): Int {
        // `round` is the number of rounds already run, so MAX_ROUNDS rounds run and the next one
        // stops the run before it is recorded.
        if (round >= MAX_ROUNDS) unknown(node, "The loop ran $MAX_ROUNDS rounds; the evaluator stops there.", null)
        note(node, "loop", values, "Round ${round + 1}.")
        return round + 1
    }

    private fun runEach(node: SyntaxNode, name: String, items: List<Value>, body: SyntaxNode?, bindItem: (Value) -> Unit) {
        for ((i, item) in items.withIndex()) {
            // The item is bound before `nextRound` records it with the loop's name.
            bindItem(item)
            nextRound(node, i, listOf(name to format(item)))
            if (!runRound(body)) return
        }
        note(node, "loop", rationale = if (items.isEmpty()) "The loop does not run: nothing to go over." else "The loop ends after ${items.size} round${plural(items.size)}.")
    }

    /**
     * Text yields its characters. A list yields its items, or its indexes as strings when keys are
     * asked for. An object yields its field names when keys are asked for or it has no type, and
     * its field values otherwise. Anything else stops the run.
     */
    private fun itemsOf(node: SyntaxNode, iterable: SyntaxNode, value: Value, keys: Boolean): List<Value> = when (value) {
        is Value.Unknown -> unknown(node, "What the loop goes over is not known: ${value.why}.", value.needs ?: needsFor(text(iterable)))
        is Value.Arr -> if (keys) value.items.indices.map { Value.Str(it.toString()) } else value.items
        is Value.Str -> value.s.map { Value.Str(it.toString()) }
        is Value.Obj -> if (keys || value.type == null) value.fields.keys.map { Value.Str(it) } else value.fields.values.toList()
        else -> unknown(node, "`${snippet(iterable, 40)}` is ${format(value, 40)}, not something to loop over.", null)
    }

    private fun catches(handler: SyntaxNode, error: Value): Boolean {
        // The type is looked for in Java, Kotlin and Python clause shapes. A handler with no type,
        // such as a bare `except:`, catches every error.
        val typeNode = handler.findChild("catch_formal_parameter")?.findChild("catch_type")
            ?: handler.findChild("user_type", "type_identifier")
            ?: namedChildren(handler).firstOrNull { it.fieldName != "body" && it.type !in BLOCK_KINDS && handler.type == "except_clause" }
            ?: return true
        // Every name before ` as ` is taken by its last segment, so `except (KeyError, ValueError)
        // as e` matches either type. A general name such as `Exception` matches any error value.
        val names = Regex("[A-Za-z_][\\w.]*").findAll(text(typeNode).substringBefore(" as ")).map { it.value.substringAfterLast('.') }.toList()
        val type = (error as? Value.Obj)?.type?.substringAfterLast('.')
        return names.any { it == type || it in GENERAL_ERRORS }
    }

    private fun catchName(handler: SyntaxNode): String? {
        handler.child("parameter")?.let { return text(it).trim() }
        handler.findChild("catch_formal_parameter")?.child("name")?.let { return text(it).trim() }
        // Python's `except E as e` binds the alias of its `as` pattern, or else the pattern's last
        // named child.
        if (handler.type == "catch_block") return handler.findChild("simple_identifier")?.let { text(it).trim() }
        return handler.descendants().firstOrNull { it.type == "as_pattern" }?.let { pattern ->
            (pattern.child("alias") ?: namedChildren(pattern).last()).let { text(it).trim() }
        }
    }

    /** Arguments in order: positional, keyword (appended), an unpacked list spread, a trailing lambda. */
    private fun arguments(node: SyntaxNode, spec: CallSpec): List<Value> {
        val argsNode = node.child("arguments")
        // The dialect's split gives the plain arguments and a spread source. A keyword argument
        // contributes only its value, in written order.
        val split = argsNode?.let { syntax.splitArguments(this, it) }
        val values = ArrayList<Value>()
        for (arg in split?.first ?: spec.args) {
            val kept = syntax.filterNode(this, arg) ?: continue
            if (kept.isAnonymous) continue
            val keyword = syntax.parseKeywordArg(this, kept)
            values.add(evaluate(keyword?.value ?: kept))
        }
        // A spread that is a list adds its items, and any other spread adds nothing.
        split?.second?.let { source -> (evaluate(source) as? Value.Arr)?.let { values.addAll(it.items) } }
        // A trailing lambda comes last.
        spec.fallback?.let { values.add(evaluate(it)) }
        return values
    }

    private fun libraryCall(receiver: Value?, name: String, args: List<Value>, node: SyntaxNode): Value? = try {
        // A list or object answer keeps its own parts. A scalar answer, such as a string, count or
        // test, is replaced by the first unknown found in the receiver or arguments.
        dialect.library.invoke(this, receiver, name, args, node)?.let { answer ->
            // Text, a count or a test read from a value with unknown parts is unknown too; a list or an object keeps its parts.
            if (answer is Value.Arr || answer is Value.Obj) answer else (listOf(receiver) + args).firstNotNullOfOrNull { unknownIn(it) } ?: answer
        }
    } catch (e: ClassCastException) {
        // Any of these exceptions from the library is taken as the library having no answer, so
        // the caller tries its next option.
        null
    } catch (e: NullPointerException) {
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    } catch (e: ArithmeticException) {
        null
    } catch (e: NumberFormatException) {
        null
    }

    /** A call into a function of the project: recorded with the call it entered; its throw goes on here. */
    private fun projectCall(node: SyntaxNode, name: String, receiver: Value?, args: List<Value>): Value? {
        // A null from resolveCall means no project function takes this call.
        val result: CallResult = resolveCall.call(node.startLine, name, receiver, args) ?: return null
        val entered = result.entered
        if (entered != null) {
            // The call step names each argument with the entered function's parameter name, or
            // `#i` when there are more arguments than inputs. It is marked skipped when the result
            // is unknown.
            ran.add(Ran(node.startLine, node.endLine, "call", tree.headerText(node, 200),
                if (result.value is Value.Unknown) "skipped" else "ran",
                args.mapIndexed { i, v -> (entered.inputs.getOrNull(i)?.first ?: "#$i") to format(v) },
                "Calls `${entered.label}`.", entered))
        }
        // A throw inside the callee is raised again at the call's node, so the caller's own try
        // handlers can catch it.
        result.thrown?.let { raise(it, node) }
        return result.value
    }

    /** `ValueError("bad")`, `IllegalStateException("x")`: an error value named by its type. */
    private fun errorOf(typeName: String?, args: List<Value>): Value? =
        typeName?.takeIf { it.endsWith("Error") || it.endsWith("Exception") }
            ?.let { makeError(it.substringAfterLast('.'), (args.firstOrNull() as? Value.Str)?.s ?: "") }

    private fun noteAssign(node: SyntaxNode, bindings: List<Pair<String, Value>>, rationale: String = "") {
        // Any unknown value marks the whole step skipped, and its reason replaces the given
        // rationale.
        val unknown = bindings.map { it.second }.firstOrNull { it is Value.Unknown } as Value.Unknown?
        note(node, "assign", bindings.map { (name, value) -> name to format(value) },
            if (unknown != null) "Not worked out: ${unknown.why}." else rationale,
            if (unknown != null) "skipped" else "ran")
    }

    private fun statementKind(node: SyntaxNode): String = when {
        // These tests match substrings of the node type in order, and the first match wins:
        // `switch_expression` is a branch and `while_statement` a loop.
        node.type.contains("if") || node.type.contains("switch") || node.type.contains("when") || node.type.contains("match") -> "branch"
        node.type.contains("for") || node.type.contains("while") || node.type.contains("loop") -> "loop"
        node.type.contains("return") -> "return"
        node.type.contains("declaration") || node.type.contains("assign") -> "assign"
        node.type in CALL_KINDS -> "call"
        else -> "statement"
    }

    /** The assignment target, with Kotlin's `directly_assignable_expression` kept when it carries a suffix. */
    private fun targetOf(node: SyntaxNode): SyntaxNode {
        val parent = node.parent
        // For Kotlin `a.b = 1`, the parent assignable expression, holding both the object and its
        // suffix, is the target.
        return if (parent?.type == "directly_assignable_expression" && namedChildren(parent).size > 1) parent else node
    }

    private fun memberParts(node: SyntaxNode): Pair<SyntaxNode, SyntaxNode> {
        val named = namedChildren(node)
        // The object comes from a field name or the first named child, and the member from a field
        // name or the last named child. A Kotlin navigation suffix is opened to its last named
        // child.
        val objectNode = node.child("object") ?: node.child("operand") ?: node.child("value") ?: named.first()
        val nameNode = node.child("field") ?: node.child("property") ?: node.child("attribute") ?: named.last().let {
            if (it.type == "navigation_suffix") namedChildren(it).lastOrNull() ?: it else it
        }
        return objectNode to nameNode
    }

    private fun parameterName(param: SyntaxNode): String? {
        // An identifier is its own name. Otherwise the name comes from a name or pattern field, or
        // from the first identifier inside. A leading `mut ` is dropped and an empty name gives
        // null.
        if (param.type.endsWith("identifier")) return text(param).trim()
        val nameNode = param.child("name") ?: param.child("pattern")
            ?: param.descendants().firstOrNull { it.type == "identifier" || it.type == "simple_identifier" }
        return nameNode?.let { text(it).trim().removePrefix("mut ").takeIf { name -> name.isNotEmpty() } }
    }

    private fun indexIn(size: Int, key: Value, node: SyntaxNode): Int {
        // JS loop keys are strings, so a numeric string indexes there. Anything else that is not a
        // whole number stops the run.
        val raw = (key as? Value.Num)?.takeIf { it.integral }?.v?.toInt()
            ?: (key as? Value.Str)?.takeIf { dialect == Dialect.JS }?.s?.toIntOrNull() // `for (k in xs)` keys are strings
            ?: unknown(node, "`${snippet(node, 40)}` reads with ${format(key, 30)}, not a whole number.", null)
        // With negative indexes, -1 on a list of three becomes 2.
        val index = if (raw < 0 && dialect.negativeIndexes) raw + size else raw
        if (index in 0 until size) return index
        // JS reports an out-of-range index as -1, and other dialects raise their index error
        // naming the raw index.
        if (dialect == Dialect.JS) return -1
        raise(makeError(dialect.indexError, "Index $raw out of bounds for length $size"), node)
    }

    /** The first unknown value in [value] or among the items and fields it holds (a few levels deep). */
    private fun unknownIn(value: Value?, depth: Int = 0): Value.Unknown? = when {
        value is Value.Unknown -> value
        // Values nested more than eight levels deep are not searched.
        depth > 8 -> null
        value is Value.Arr -> value.items.firstNotNullOfOrNull { unknownIn(it, depth + 1) }
        value is Value.Obj -> value.fields.values.firstNotNullOfOrNull { unknownIn(it, depth + 1) }
        else -> null
    }

    private fun notEvaluated(node: SyntaxNode): Value =
        Value.Unknown("`${snippet(node, 50)}` is not evaluated", needsFor(text(node)))

    /** A library name such as `Math` or `System.out`, not a variable: calls on it go to the library by full name. */
    private fun isModule(path: String): Boolean =
        path.substringBefore('.') in syntax.modules && lookup(path.substringBefore('.')) == null && path.matches(Regex("[\\w.]+"))

    private fun isNullish(v: Value): Boolean = v == Value.NullValue || v == Value.NothingValue

    /**
     * Objects and lists are strictly equal only when they are the same object. Other values must
     * be of the same Value class and equal, so the number 1 and the string "1" are not.
     */
    private fun strictEqual(a: Value, b: Value): Boolean =
        if (a is Value.Obj || a is Value.Arr) a === b else a::class == b::class && valuesEqual(a, b)

    private fun compare(op: String, c: Int): Boolean = when (op) {
        "<" -> c < 0
        ">" -> c > 0
        "<=" -> c <= 0
        else -> c >= 0
    }

    private fun plural(n: Int) = if (n == 1) "" else "s"

    private fun unescape(s: String): String {
        if (!s.contains('\\')) return s
        return Regex("\\\\(u\\{?[0-9a-fA-F]{1,6}\\}?|.)").replace(s) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("u") && e.length > 1 -> e.drop(1).trim('{', '}').toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
                else -> when (e) { "n" -> "\n"; "t" -> "\t"; "r" -> "\r"; "0" -> "\u0000"; else -> e }
            }
        }
    }

    companion object {
        /**
         * Rounds allowed per loop, checked in `nextRound`.
         */
        private const val MAX_ROUNDS = 1000
        /**
         * Records allowed per run, checked at each `execute`.
         */
        private const val MAX_RECORDS = 5000
        /**
         * The most items `rangeOf` will list before it gives an unknown value.
         */
        private const val MAX_RANGE = 100_000L

        /** An expression's text in one form: whitespace folded, none around `.`, `?.` and `::`. */
        fun normalize(text: String): String =
            text.trim().replace(Regex("\\s+"), " ").replace(Regex("\\s*(\\?\\.|\\.|::)\\s*"), "$1")

        /**
         * Another name for `normalize`.
         */
        fun normalizeExpression(text: String): String = normalize(text)

        /** What an unknown value read from [text] needs: the expression itself, when it is short enough to ask for. */
        fun needsFor(text: String): String? = normalize(text).takeIf { it.isNotEmpty() && it.length <= 80 }

        /** Nodes that are not statements or values: comments, modifiers, annotations, declared types. */
        val skippedNodeTypes: Set<String> = setOf(
            "comment", "line_comment", "block_comment", "multiline_comment", "modifiers", "annotation",
            "type_constraints", "getter", "setter", "lambda_parameters", "label", "import_header",
            "import_list", "package_header", "package_clause", "import_declaration", "import_statement",
            "import_from_statement", "use_declaration", "attribute_item", "decorator", "user_type", "nullable_type",
        )

        /**
         * `skippedTypes` and `NON_STATEMENT_KINDS` both give `skippedNodeTypes`.
         */
        fun skippedTypes(): Set<String> = skippedNodeTypes
        val NON_STATEMENT_KINDS: Set<String> get() = skippedNodeTypes

        /** Root nodes of a parsed file or snippet: their children run as a statement list. */
        fun rootNodeTypes(): Collection<String> = setOf("source_file", "program", "module", "translation_unit")

        /** Nodes whose children are a list of statements. */
        val containerKinds: Set<String> = setOf(
            "block", "statement_block", "statements", "function_body", "control_structure_body",
            "constructor_body", "statement_list", "compound_statement",
        )

        /**
         * Another name for `containerKinds`.
         */
        fun blockTypes(): Set<String> = containerKinds

        /** Rust nodes that keep the tail position of the block they stand in. */
        fun tailKinds(): Set<String> = setOf("block", "if_expression", "match_expression", "loop_expression", "unsafe_block")

        /**
         * Wrappers opened in place, so their children run as the enclosing block's statements.
         */
        private val FLAT_KINDS = setOf("statements", "statement_list")
        /**
         * An array, so that it can be passed to `findChild` as varargs.
         */
        private val BLOCK_KINDS = arrayOf("block", "statement_block", "statements")
        private val UPDATE_KINDS = setOf("update_expression", "postfix_expression", "prefix_expression")
        private val CATCH_KINDS = setOf("catch_clause", "except_clause", "catch_block")
        private val STRING_KINDS = setOf("string", "string_literal")
        private val INTERPOLATION_KINDS = setOf("interpolated_expression", "template_substitution", "interpolation")
        /**
         * Expression lists that evaluate to an Arr. The next set also covers patterns that
         * destructure one.
         */
        private val LIST_KINDS = setOf("expression_list", "pattern_list", "tuple", "tuple_expression")
        private val PATTERN_KINDS = setOf("pattern_list", "tuple_pattern", "list_pattern", "array_pattern", "expression_list", "tuple")
        private val MEMBER_KINDS = setOf("navigation_expression", "field_access", "member_expression", "attribute", "selector_expression", "field_expression")
        private val SUBSCRIPT_KINDS = setOf("subscript_expression", "array_access", "subscript", "indexing_expression", "index_expression")
        /**
         * Used by `containsCall` to mark a step as a call, and by `statementKind`.
         */
        private val CALL_KINDS = setOf("call_expression", "method_invocation", "call", "object_creation_expression", "new_expression", "macro_invocation")
        /**
         * A handler naming any of these catches every error value.
         */
        private val GENERAL_ERRORS = setOf("Exception", "Throwable", "Error", "BaseException", "RuntimeException")
        /**
         * `isInstanceOf` uses this set and the next for integral and decimal numbers.
         */
        private val INTEGER_TYPES = setOf("Int", "Long", "Short", "Byte", "Integer", "int", "long", "i32", "i64", "usize")
        private val DECIMAL_TYPES = setOf("Double", "Float", "double", "float", "f64", "f32")
        private val LIST_TYPES = setOf("List", "MutableList", "ArrayList", "Collection", "Iterable", "Array", "list", "Set", "MutableSet")
    }
}
