package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * JavaScript built-ins plus the small block-statement flow-control (`var`/`let`, `for`, `for-in`)
 * and the TypeScript expression wrappers that evaluate to the value they wrap.
 */
internal object JsGlobals : HandlerRegistry() {
    private val builtinNames = setOf(
        "Math", "JSON", "Object", "Array", "Number", "String", "Boolean",
        "console", "Promise", "Date",
    )

    override val modules: Set<String>
        get() = builtinNames

    override fun lookupConstant(name: String): Value? = when (name) {
        // `undefined` is the nothing marker, which `typeof` names "undefined"; NaN and Infinity
        // resolve to an opaque value.
        "undefined" -> Value.NothingValue
        "NaN", "Infinity" -> Value.Unknown("$name is not modelled", null)
        else -> null
    }

    override fun parseCall(interp: Interpreter, node: SyntaxNode): CallSpec? {
        // A call node without a function child is left to the base registry.
        val callee = node.child("function") ?: return super.parseCall(interp, node)
        val args = namedChildren(node.child("arguments"))
        if (callee.type() != "member_expression") {
            // A plain call is named by its whole trimmed callee text and has no receiver.
            return CallSpec(name = interp.text(callee).trim(), target = null, args = args)
        }
        val property = callee.child("property") ?: return null
        val receiver = callee.child("object")
        // The member expression text carries `?.` between receiver and property for optional calls.
        val optional = interp.text(callee).contains("?.")
        return CallSpec(
            name = interp.text(property), target = receiver, args = args, optional = optional,
        )
    }

    override fun applyUnaryOperator(interp: Interpreter, op: String, operand: Value): Value? {
        // Only `typeof` is handled here. A null result leaves other operators to other handling.
        if (op != "typeof") return null
        val type = when (operand) {
            is Value.Num -> "number"
            is Value.Str -> "string"
            is Value.Bool -> "boolean"
            is Value.Bundle -> "function"
            // NullValue and Unknown both report "object".
            Value.NothingValue -> "undefined"
            else -> "object"
        }
        return Value.Str(type)
    }

    init {
        registerStatement("lexical_declaration", "variable_declaration") { interp, node -> declareVariables(interp, node) }
        registerStatement("for_statement") { interp, node -> runForStatement(interp, node) }
        registerStatement("for_in_statement") { interp, node -> runForIn(interp, node) }
        registerExpression("object") { interp, node -> evalObject(interp, node) }
        registerExpression("undefined") { _, _ -> Value.NothingValue }
        registerExpression(
            "await_expression", "as_expression", "satisfies_expression",
            "non_null_expression", "type_assertion",
        ) { interp, node -> unwrapExpression(interp, node) }
    }

    private fun evalObject(interp: Interpreter, node: SyntaxNode): Value {
        // Insertion order is kept. A later spread or pair with the same key replaces the value but
        // keeps the key's first position.
        val fields = LinkedHashMap<String, Value>()
        for (p in node.children()) {
            when (p.type()) {
                // `...other` copies another object's fields (a non-object spread adds nothing)
                "spread_element" -> when (val v = p.firstNamedChild()?.let { interp.evaluate(it) }) {
                    is Value.Obj -> fields.putAll(v.fields)
                    is Value.Unknown -> return v
                    else -> {}
                }
                // shorthand `{ retries }` reads the variable of the same name
                "shorthand_property_identifier" -> fields[interp.text(p)] = interp.lookupIdentifier(p)
                "pair" -> {
                    // `[expr]` computed keys are dynamic; skip the field when the key is opaque
                    val key = p.child("key") ?: continue
                    val name = when (key.type()) {
                        "computed_property_name" -> {
                            val inner = key.firstNamedChild()?.let { interp.evaluate(it) } ?: continue
                            if (inner is Value.Unknown) continue
                            ValueFormatter.formatValue(inner)
                        }
                        "string" -> (interp.evaluate(key) as? Value.Str)?.s ?: continue
                        else -> interp.text(key)
                    }
                    // A pair with no value node is stored as NullValue.
                    fields[name] = p.child("value")?.let { interp.evaluate(it) } ?: Value.NullValue
                }
                "method_definition" -> {
                    val nameNode = p.child("name") ?: continue
                    fields[interp.text(nameNode)] = interp.createFunction(p) // `getTime() { ... }`
                }
            }
        }
        return Value.Obj(null, fields)
    }

    // `let x = 1` / `const a = 1, b = 2`
    private fun declareVariables(interp: Interpreter, node: SyntaxNode) {
        node.children().filter { it.type() == "variable_declarator" }.forEach { declarator ->
            declarator.child("name")?.takeIf { it.type().endsWith("_pattern") }
                ?.let { return@forEach destructure(interp, node, it, declarator.child("value")) }
            val name = declarator.child("name")?.let { interp.text(it) } ?: interp.fail(node)
            interp.declareVariable(node, name, declarator.child("value"))
        }
    }

    // `const { a, b: c } = o` takes each field by its key, `const [x, y] = list` each item by position.
    private fun destructure(interp: Interpreter, node: SyntaxNode, pattern: SyntaxNode, init: SyntaxNode?) {
        val value = init?.let { interp.evaluate(it) } ?: Value.NullValue
        if (pattern.type() == "array_pattern") interp.assignTarget(pattern, value)
        else for (p in pattern.children().filter { it.isNamed() }) {
            val field = (value as? Value.Obj)?.fields?.get(interp.text(p.child("key") ?: p.child("left") ?: p).trim())
            interp.assignTarget(p.child("value") ?: p.child("left") ?: p, field ?: value as? Value.Unknown ?: Value.NullValue)
        }
        interp.note(node, "assign", listOf(interp.text(pattern) to format(value)), status = if (value is Value.Unknown) "skipped" else "ran")
    }

    // C-style `for (init; cond; update) { ... }`
    private fun runForStatement(interp: Interpreter, node: SyntaxNode) {
        // The initializer is hoisted before the loop so that the condition and increment can see
        // its variables.
        node.child("initializer")?.let { interp.execute(it) }
        interp.runFor(node, node.child("condition"), node.child("increment"), node.child("body"))
    }

    // `for (const key in obj) { ... }` and `for (const n of list) { ... }`
    private fun runForIn(interp: Interpreter, node: SyntaxNode) {
        val loopVar = node.child("left")?.let { interp.text(it).trim() } ?: interp.fail(node)
        // The loop is for-in only when its operator is `in`. For example, `for (const k in obj)`
        // gives true and `for (const n of list)` gives false, whatever the body holds.
        val subject = node.child("right") ?: interp.fail(node)
        // The callback assigns each iterated value to the loop variable.
        interp.bindAndRun(node, loopVar, subject, node.child("body"), inOperator = node.child("operator")?.let { interp.text(it) } == "in") {
            node.child("left")?.takeIf { l -> l.type().endsWith("_pattern") }?.let { l -> interp.assignTarget(l, it) } ?: interp.define(loopVar, it)
        }
    }

    // `await call()`, `x as Foo`, `x!`, `<Foo>x`: runtime no-ops here, so evaluate the expression
    // underneath and drop the wrapper.
    private fun unwrapExpression(interp: Interpreter, node: SyntaxNode) =
        node.children().firstOrNull { it.isNamed() && it.type() != "type_arguments" }?.let { interp.evaluate(it) } ?: Value.NothingValue
}
