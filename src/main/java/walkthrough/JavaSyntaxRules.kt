package walkthrough

/** Java method invocations, local variable declarations and for loops. Stateless; the evaluator is passed in. */
object JavaSyntaxRules : HandlerRegistry() {

    private val javaClassNames = setOf(
        "Math", "Integer", "Long", "Double", "String",
        "Objects", "Arrays", "List", "Set", "Map", "Collections",
        "Boolean", "Character", "System",
    )

    override val modules: Set<String> get() {
        return javaClassNames
    }

    /**
     * Other node types go to the parent rules. A call without a name yields null, and "object" may
     * be absent for unqualified calls.
     */
    override fun parseCall(y: Interpreter, o: SyntaxNode): CallSpec? {
        if (o.type() != "method_invocation") {
            return super.parseCall(y, o)
        }
        val methodName = o.field("name") ?: return null

        return CallSpec(y.textOf(methodName), o.field("object"), argumentList(o.field("arguments")))
    }

    init {
        statement("local_variable_declaration") { y, o -> declareLocals(y, o) }
        statement("for_statement") { y, o -> runFor(y, o) }
        statement("enhanced_for_statement") { y, o -> runEnhancedFor(y, o) }
    }

    private fun declareLocals(y: Interpreter, o: SyntaxNode) {
        // Each declarator in "int a = 1, b;" is declared separately, and one with no initializer
        // passes a null value.
        for (decl in o.children().filter { it.type() == "variable_declarator" }) {
            val nameNode = decl.field("name")
            val varName = nameNode?.let { y.textOf(it) }
            if (varName == null) {
                y.unsupported(o)
            } else {
                y.declareVariable(
                    o,
                    varName,
                    decl.field("value")
                )
            }
        }
    }

    private fun runFor(y: Interpreter, o: SyntaxNode) {
        // Init expressions run once, in source order, before the condition is first checked.
        for (init in o.fields("init")) {
            y.execute(init)
        }
        y.runForLoop(o, o.field("condition"), o.field("update"), o.field("body"))
    }

    private fun runEnhancedFor(y: Interpreter, o: SyntaxNode) {
        val nameNode = o.field("name")
        // unsupported never returns, so varName and iterable are non-null below.
        val varName = nameNode?.let { y.textOf(it) } ?: run {
            y.unsupported(o)
        }
        val iterable = o.field("value") ?: run {
            y.unsupported(o)
        }
        val body = o.field("body")
        // The callback binds each element to the loop variable.
        y.forEachElement(o, varName, iterable, body) { elem ->
            y.setVariable(
                varName,
                elem
            )
        }
    }
}
