/*
 * Evaluates Rust syntax-tree nodes for a step-by-step interpreter by mapping node kinds to handler
 * functions in the `HandlerRegistry` base. Statement handlers run for their effect, while
 * expression handlers return a `Value`. Most handlers delegate straight to the `Interpreter`,
 * which owns scopes, loops and notes. Pattern matching is shared by `let`, `match`, `for` and `if
 * let` conditions, and it defines names in the current scope as it goes. When a shape or value
 * cannot be decided, the result becomes `Value.Unknown`, or evaluation stops through
 * `interp.unknown`, rather than a value being guessed.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

/** Evaluates a subset of Rust syntax nodes. */
object RustEvaluator : HandlerRegistry() {

    // Statement handlers run for their effect; expression handlers yield a value.
    init {
        registerStatement("let_declaration") { interp, node -> letDeclarationRule(interp, node) }
        // `match` is registered in both positions; the statement form passes `tail = true` and
        // discards the value, while the expression form passes `false`.
        registerStatement("match_expression") { interp, node -> matchStatementRule(interp, node) }
        registerExpression("match_expression") { interp, node -> matchExpressionRule(interp, node) }
        registerStatement("for_expression") { interp, node -> forExpressionRule(interp, node) }
        registerStatement("while_expression") { interp, node -> whileExpressionRule(interp, node) }
        registerStatement("loop_expression") { interp, node -> loopExpressionRule(interp, node) }
        registerStatement("return_expression") { interp, node -> returnExpressionRule(interp, node) }
        registerStatement("break_expression") { interp, node -> breakExpressionRule(interp, node) }
        registerStatement("continue_expression") { interp, node -> continueExpressionRule(interp, node) }
        registerExpression("try_expression") { interp, node -> tryExpressionRule(interp, node) }
        registerExpression("macro_invocation") { interp, node -> macroInvocationRule(interp, node) }
        registerExpression("struct_expression") { interp, node -> structExpressionRule(interp, node) }
        registerExpression("scoped_identifier") { interp, node -> scopedIdentifierRule(interp, node) }
        registerExpression("let_condition") { interp, node -> letConditionRule(interp, node) }
        // Both kinds share one handler because each simply yields the value it wraps.
        registerExpression("reference_expression", "type_cast_expression") { interp, node -> wrappedValueRule(interp, node) }
        registerExpression("unit_expression") { interp, node -> unitExpressionRule(interp, node) }
    }

    /**
     * `None` is the only name this evaluator resolves as a constant; every other name returns
     * null.
     */
    override fun lookupConstant(name: String): Value? =
        if (name == "None") Value.NoneVal else null

    /** Splits a block into its leading statements and its tail expression, if it has one. */
    override fun splitTailStatement(interp: Interpreter, node: SyntaxNode): Pair<List<SyntaxNode>, SyntaxNode>? {
        // Only a `block` can have a tail, so any other node yields null.
        if (node.kind != "block") return null
        val statements = node.children.filterNot { it.isAnonymous }
        val last = statements.lastOrNull() ?: return null
        // A block-like tail (`match`, `if`) parses as an expression_statement with no `;` and is still the value.
        val whole = last.kind == "expression_statement"
                && (interp.text(last).trimEnd().endsWith(";") || findExpressionHandler(last.firstNamedChild()?.kind ?: "") == null)
                || last.kind == "let_declaration"
                || last.kind == "empty_statement"
                || last.kind.endsWith("_item")
        // `whole` means the last child is a full statement, so the block has no tail. For example,
        // `{ let x = 1; x + 1 }` gives `([let], x + 1)`. `{ f(); }` gives null because its last
        // statement ends in `;`. `{ match v {..} }` keeps the `match` as its tail because
        // `match_expression` has an expression handler.
        return if (whole) null else statements.dropLast(1) to last
    }

    /**
     * The result names the function or method, its receiver if any, its argument nodes and, for
     * path calls, a path with `std::` and turbofish segments removed.
     */
    override fun parseCall(interp: Interpreter, node: SyntaxNode): CallSpec? {
        val function = node.child("function") ?: return null
        val args = namedChildren(node.child("arguments"))
        // `parse::<i32>(s)` is called through its inner `function` child, so generic arguments do
        // not change the callee.
        val callee = if (function.kind == "generic_function") function.child("function") ?: function else function
        return when (callee.kind) {
            "field_expression" -> {
                val method = callee.child("field") ?: return null
                // A method call such as `v.push(1)` yields name `push` with `v` as the receiver
                // node.
                CallSpec(interp.text(method), callee.child("value"), args)
            }
            "scoped_identifier" -> {
                // If the node has no `name` child, the whole scoped path stands in as the name.
                val name = callee.child("name") ?: callee
                // The name is the last segment; the path keeps what follows the last `std::`, e.g.
                // `std::collections::HashMap::new` gives `collections::HashMap::new`, and a path
                // without `std::` stays whole; a turbofish (`Vec::<i32>::new`) is dropped from it.
                CallSpec(interp.text(name), null, args, interp.text(callee).substringAfterLast("std::").replace(Regex("::<.*?>(?=::|$)"), ""))
            }
            else -> CallSpec(interp.text(callee).trim(), null, args)
        }
    }

    /**
     * An identifier pattern is defined directly. Any other pattern binds its names as a side
     * effect of `matchPattern`. A `let x;` with no initializer binds `NoneVal`.
     */
    private fun bindLet(interp: Interpreter, node: SyntaxNode) {
        val pattern = node.child("pattern") ?: interp.fail(node)
        val valueNode = node.child("value")
        val value = valueNode?.let { interp.eval(it) } ?: Value.NoneVal
        if (pattern.kind == "identifier") {
            interp.define(interp.text(pattern), value)
        } else if (interp.matchPattern(pattern, value) == false) {
            // `let ... else`: a failed pattern diverges into the else block.
            val elseBlock = node.findChild("else_clause", "block")
            if (elseBlock != null) {
                interp.execute(elseBlock)
                return
            }
        }
        // This is reached after a plain binding, a successful match, or a failed match with no
        // `else` block. The label is at most 40 characters of pattern text, and the flag is true
        // only when an initializer exists and `isPure` accepts it.
        interp.runWithBindings(
            node,
            listOf(interp.text(pattern).take(40) to value),
            valueNode != null && interp.isPure(valueNode),
        )
    }

    /**
     * Tries the arms in source order and returns the value of the first arm whose pattern and
     * guard both hold. `tail` tells the evaluator whether the `match` stands in statement
     * position.
     */
    private fun evalMatch(interp: Interpreter, node: SyntaxNode, tail: Boolean): Value {
        val valueNode = node.child("value") ?: interp.fail(node)
        val scrutinee = interp.eval(valueNode)
        // `interp.unknown` does not return, so an unknown scrutinee stops evaluation before any
        // arm is tried.
        if (scrutinee is Value.Unknown) {
            val needs = scrutinee.needs ?: Interpreter.needsFor(interp.text(valueNode))
            interp.unknown(node, "Which arm matches depends on ${scrutinee.why}", needs)
        }
        val body = node.child("body")?.children ?: emptyList()
        for (arm in body) {
            if (arm.kind != "match_arm") continue
            val pattern = arm.child("pattern") ?: continue
            // The arm's real pattern is its first named child that is not the guard. When no such
            // child exists, only a literal `_` matches.
            val first = pattern.children.firstOrNull { it.fieldName != "condition" && !it.isAnonymous }
            val matched = if (first == null) interp.text(pattern).trim() == "_"
            else interp.matchPattern(first, scrutinee)
                ?: interp.unknown(node, "Whether `${interp.text(pattern).take(40)}` matches ${valueText(scrutinee)} is not evaluated.", null)
            if (!matched) continue
            // A match guard is only checked once the main shape fits.
            val guard = pattern.child("condition")
            // The guard runs after the pattern has bound its names, so the guard can use them.
            if (guard != null && !interp.isTruthy(interp.eval(guard), guard, node)) continue
            interp.note(arm, "branch", listOf(interp.text(pattern).trim().take(50) to "true"),
                "Matches `${interp.text(pattern).trim().take(50)}`.")
            // An arm with no `value` child yields `NothingValue`.
            val armBody = arm.child("value") ?: return Value.NothingValue
            return when {
                // Block-like arm bodies are evaluated with the caller's `tail` flag. In statement
                // position, a statement-kind body is executed for its effect and yields
                // `NothingValue`.
                armBody.kind in Interpreter.tailKinds() -> interp.evaluateBlock(armBody, tail)
                tail && interp.isStatementKind(armBody.kind) -> { interp.execute(armBody); Value.NothingValue }
                else -> interp.eval(armBody)
            }
        }
        // When the scrutinee fits no arm, evaluation stops as unknown, because this function has
        // no other value to return.
        interp.unknown(node, "No arm of the match fits ${valueText(scrutinee)}.", null)
    }

    /**
     * Returns true, false, or null when the shape is not evaluated. Names are defined as
     * sub-patterns succeed, so a compound pattern that later fails may still have defined some of
     * its names.
     */
    private fun Interpreter.matchPattern(node: SyntaxNode, value: Value): Boolean? {
        val text = text(node).trim()
        return when (node.kind) {
            "mut_pattern", "ref_pattern", "reference_pattern" ->
                matchPattern(node.children.lastOrNull { !it.isAnonymous } ?: return null, value)

            "match_pattern" -> {
                val inner = node.children.firstOrNull { it.fieldName != "condition" }
                // If the inner pattern gives null, the arm still matches when its text is exactly
                // `_`.
                if (inner != null) matchPattern(inner, value) ?: (text == "_") else text == "_"
            }

            "struct_pattern" -> {
                val obj = value as? Value.Obj ?: return false
                val type = node.child("type")?.let { text(it).substringAfterLast("::") }
                // Types are compared by last path segment. For example, `Shape::Circle { r }`
                // requires `typeName()` to be `Circle`.
                if (type != null && obj.typeName() != type) return false
                node.children.filter { it.kind == "field_pattern" }.all { fp ->
                    val name = fp.child("name")?.let { text(it) } ?: return@all false
                    val field = obj.fields[name] ?: return@all false
                    val sub = fp.child("pattern")
                    // A shorthand field such as `{ r }` binds the field's value under its own
                    // name.
                    if (sub == null) { define(name, field); true } else matchPattern(sub, field) == true
                }
            }

            "scoped_identifier" -> {
                val obj = value as? Value.Obj ?: return false
                val objType = obj.type ?: return false
                // `Color::Red` matches an object typed `Color::Red`, or any type whose last
                // segment is `Red`.
                objType == text || objType.substringAfterLast("::") == text.substringAfterLast("::")
            }

            "_" -> true

            "captured_pattern" -> { // `rest @ pattern`
                val parts = node.children.filterNot { it.isAnonymous }
                val inner = parts.lastOrNull() ?: return null
                val ok = matchPattern(inner, value) ?: return null
                // The name before `@` is bound to the whole value, and only after the inner
                // pattern has matched.
                if (ok) parts.firstOrNull()?.let { define(text(it), value) }
                ok
            }

            "or_pattern" -> node.children.filterNot { it.isAnonymous }.any { matchPattern(it, value) == true }

            "identifier" -> when {
                text == "_" -> true
                text == "None" -> value == Value.NoneVal
                // A capitalised identifier is a unit variant compared by type name; for example,
                // `Red` matches an object typed `Color::Red`. A lowercase identifier always
                // matches and binds the value.
                text.first().isUpperCase() -> value.typeName() == text
                else -> { define(text, value); true }
            }

            "boolean_literal", "char_literal", "negative_literal",
            "integer_literal", "float_literal", "string_literal" ->
                valuesEqual(eval(node), value)

            "range_pattern" -> {
                val bounds = node.children.filterNot { it.isAnonymous }.map { eval(it) }
                // Only numbers can fall in a range; any other value fails the pattern.
                val n = (value as? Value.Num)?.v ?: return false
                val lo = (bounds.getOrNull(0) as? Value.Num)?.v
                val hi = (bounds.getOrNull(1) as? Value.Num)?.v
                // A missing bound leaves that side open. For example, 5 matches `1..=5` but not
                // `1..5`.
                val inclusive = text.contains("..=")
                (lo == null || n >= lo) && (hi == null || if (inclusive) n <= hi else n < hi)
            }

            "tuple_pattern" -> {
                // Tuples are held as `Arr` values. Extra items beyond the pattern's length are
                // ignored, but a missing item fails the pattern.
                val items = (value as? Value.Arr)?.items ?: return false
                val subs = node.children.filterNot { it.isAnonymous }
                subs.indices.all { i -> val item = items.getOrNull(i) ?: return@all false; matchPattern(subs[i], item) == true }
            }

            "tuple_struct_pattern" -> {
                // A tuple struct pattern without a type is not evaluated, so it yields null.
                val type = node.child("type")?.let { text(it) }?.substringAfterLast("::") ?: return null
                val obj = value as? Value.Obj ?: return false
                if (obj.typeName() != type) return false
                val subs = node.children.filter { it.fieldName != "type" && !it.isAnonymous }
                // Positional fields are keyed `"0"`, `"1"` and so on. A missing field is compared
                // against `NothingValue`.
                subs.indices.all { i -> matchPattern(subs[i], obj.fields["$i"] ?: Value.NothingValue) == true }
            }

            else -> null // unknown shape: not evaluated, rather than guessed
        }
    }

    /**
     * Returns the last path segment of an object's type, or null for a non-object or an untyped
     * object.
     */
    private fun Value.typeName(): String? = ((this as? Value.Obj)?.type)?.substringAfterLast("::")

    private fun expandMacro(interp: Interpreter, node: SyntaxNode): Value {
        // The path is reduced to its last segment, so `std::println` expands the same way as
        // `println`.
        val name = node.child("macro")?.let { interp.text(it) }?.substringAfterLast("::")
            ?: return Value.Unknown("`${interp.snippet(node, 40)}` is not evaluated", null)
        // The outer delimiters are dropped, so `vec![1, 2]` gives `1, 2`.
        val body = node.findChild("token_tree")?.let { interp.text(it).trim().drop(1).dropLast(1) } ?: ""
        // Arguments are parsed as a tuple expression; a shape that cannot be read is `Unknown`.
        val args = if (body.isBlank()) emptyList() else {
            val sub = runCatching {
                // The arguments are wrapped in a throwaway function as a tuple. The trailing comma
                // keeps a single argument such as `(x,)` a tuple rather than a parenthesised
                // expression.
                Parser.parse("rust", "fn __m() { let __a = ($body,); }")
            }.getOrNull()?.takeUnless { it.hasErrors }
                ?: return Value.Unknown("the arguments of `$name!` are not read", null)
            sub.root().descendants().firstOrNull { it.kind == "tuple_expression" }
                ?.let { t ->
                    val inner = interp.enter(sub)
                    t.children.filterNot { it.isAnonymous }.map { inner.eval(it) }
                }
                ?: return Value.Unknown("the arguments of `$name!` are not read", null)
        }
        // Except for `vec!`, an unknown argument makes the whole macro unknown.
        if (name != "vec") args.firstOrNull { it is Value.Unknown }?.let { return it }
        return when (name) {
            "vec" -> Value.Arr(args.toMutableList())
            "println", "print", "eprint", "eprintln", "write", "writeln" -> Value.NothingValue
            "format" -> Value.Str(formatArgs(args, interp))
            "panic", "todo", "unreachable" -> {
                val message = formatArgs(args, interp)
                interp.raise(makeError("panic", message.ifEmpty { name }), node)
            }
            "assert" -> {
                // Only a `Bool` false raises a panic. A missing or non-boolean argument passes the
                // assertion.
                if ((args.firstOrNull() as? Value.Bool)?.b?.not() == true)
                    interp.raise(makeError("panic", "assertion failed"), node)
                Value.NothingValue
            }
            "assert_eq", "assert_ne" -> {
                // `assert_eq!(1, 2)` compares false against false and so raises. `assert_ne!`
                // raises when the values are equal. Fewer than two arguments never raises.
                if (args.size >= 2 && interp.valuesEqual(args[0], args[1]) == (name == "assert_ne"))
                    interp.raise(makeError("panic", "assertion `$name` failed: ${valueText(args[0])} vs ${valueText(args[1])}"), node)
                Value.NothingValue
            }
            else -> Value.Unknown("the macro `$name!` is not evaluated", null)
        }
    }

    /** Formats the first argument as a template over the rest; names are resolved through the interpreter. */
    private fun formatArgs(args: List<Value>, interp: Interpreter): String {
        // A missing or non-string template gives an empty string.
        val template = (args.firstOrNull() as? Value.Str)?.s ?: return ""
        // Placeholders that name a variable rather than a positional argument are resolved through
        // `interp.lookup`.
        return ValueFormatter.formatTemplate(template, args.drop(1)) { interp.lookup(it) }
    }

    private fun letDeclarationRule(interp: Interpreter,node: SyntaxNode) { bindLet(interp,node) }
    private fun matchExpressionRule(interp: Interpreter,node: SyntaxNode): Value { return evalMatch(interp,node,false) }
    private fun matchStatementRule(interp: Interpreter,node: SyntaxNode) { evalMatch(interp,node,true) }

    /**
     * The match result is ignored; the point of the call is the names it binds for each item.
     */
    private fun forPatternRule(interp: Interpreter,node: SyntaxNode,value: Value) { interp.matchPattern(node,value) }
    private fun forExpressionRule(interp: Interpreter,node: SyntaxNode) {
val pattern = node.child("pattern")?:interp.fail(node)
        // The pattern text serves as the loop's label, and a missing iterable node stops
        // evaluation through `fail`.
        interp.forEachItem(node, interp.text(pattern), node.child("value")?:interp.fail(node), node.child("body")) { forPatternRule(interp, pattern, it) }
    }

    /**
     * A `while` loop without a condition node stops evaluation through `fail`; the body may be
     * absent.
     */
    private fun whileExpressionRule(interp: Interpreter,node: SyntaxNode) { interp.runWhile(node,node.child("condition")?:interp.fail(node), node.child("body")) }
    private fun loopExpressionRule(interp: Interpreter,node: SyntaxNode) { interp.runLoop(node, node.child("body")) }
    
    /**
     * A bare `return` returns `NothingValue`.
     */
    private fun returnExpressionRule(interp: Interpreter,node: SyntaxNode) { val value = node.firstNamedChild()?.let { interp.eval(it) } ?: Value.NothingValue; interp.signalReturn(node,value) }
    private fun breakExpressionRule(interp: Interpreter,node: SyntaxNode) { interp.signalBreak(node) }
    private fun continueExpressionRule(interp: Interpreter,node: SyntaxNode) { interp.signalContinue(node) }

    /** `expr?`: continue with the unwrapped value, or stop this call with the error. */
    private fun tryExpressionRule(interp: Interpreter, node: SyntaxNode): Value {
        // A `?` with no operand yields `NothingValue`.
        val value = node.firstNamedChild()?.let { interp.eval(it) } ?: return Value.NothingValue
        val ctor = (value as? Value.Obj)?.type
        return when {
            // `Err` and `None` leave the call unchanged as the return value, carried by
            // `ReturnSignal`.
            ctor == "Err" || value == Value.NoneVal -> {
                interp.note(node, "return", listOf("returns" to valueText(value)), "`?` returns the error at once.")
                // The throw ends the enclosing call's evaluation right away, with the `Err` or
                // `None` value itself as the result.
                throw ReturnSignal(value)
            }
            // `Ok(v)` and `Some(v)` unwrap to their field `"0"`. Any other value, such as a plain
            // number, passes through unchanged.
            ctor == "Ok" || ctor == "Some" -> (value as Value.Obj).fields["0"] ?: Value.NothingValue
            else -> value
        }
    }

    private fun macroInvocationRule(interp: Interpreter,node: SyntaxNode): Value { return expandMacro(interp,node) }

    /** Field initializers, assigned by name. */
    private fun structExpressionRule(interp: Interpreter,node: SyntaxNode): Value {
        // The struct's type is reduced to its last segment, so `geo::Point { .. }` is typed
        // `Point`.
        val type = node.child("name")?.let { interp.text(it) }?.substringAfterLast("::")
        val fields = linkedMapOf<String, Value>()
        for (init in node.child("body")?.children ?: emptyList()) when (init.kind) {
            "field_initializer" -> {
                val name = init.child("field")?.let { interp.text(it) } ?: continue
                // A field written without a value is stored as `NoneVal`.
                fields[name] = init.child("value")?.let { interp.eval(it) } ?: Value.NoneVal
            }
            "shorthand_field_initializer" -> {
                val child = init.firstNamedChild() ?: continue
                // `Point { x }` reads `x` through `evalPath` and stores the result under the key
                // `x`.
                fields[interp.text(child)] = interp.evalPath(child)
            }
        }
        // A linked map keeps the fields in source order.
        return Value.Obj(type, fields)
    }

    /** An enum variant (`Color::Red`) versus an associated call (`Circle::new`). */
    private fun scopedIdentifierRule(interp: Interpreter,node: SyntaxNode): Value {
        val text = interp.text(node)
        // A name already defined under the full path text takes priority over both readings below.
        interp.lookup(text)?.let { return it }
        val last = text.substringAfterLast("::")
        // An empty or lowercase last segment, as in `Circle::new`, is resolved as a path.
        if (!(last.firstOrNull()?.isUpperCase() ?: return interp.evalPath(node))) return interp.evalPath(node)
        // An all-caps segment, as in `i32::MAX`, is resolved as a path. Any other capitalised
        // segment, as in `Color::Red`, becomes a unit variant object typed with the full text.
        return if (last.all { it.isUpperCase() || it == '_' }) interp.evalPath(node) else Value.Obj(type = text)
    }

    private fun letConditionRule(interp: Interpreter,node: SyntaxNode): Value {
        val value = node.child("value")?.let { interp.eval(it) } ?: Value.NoneVal
        if (value is Value.Unknown) return value // an unknown value stays unknown
        // A missing pattern, or a pattern shape that is not evaluated, counts as no match.
        return Value.Bool(node.child("pattern")?.let { interp.matchPattern(it, value) } ?: false)
    }

    /** `&x` and `x as u32` carry the value they wrap. */
    private fun wrappedValueRule(interp: Interpreter,node: SyntaxNode): Value {
        // The handler prefers the `value` child and falls back to the first named child.
        val inner = node.child("value") ?: node.firstNamedChild() ?: return Value.NothingValue
        return interp.eval(inner)
    }

    /** `()` is the unit value. */
    private fun unitExpressionRule(interp: Interpreter,node: SyntaxNode): Value = Value.NothingValue
}
