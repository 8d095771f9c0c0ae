/*
 * Adds Java rules on top of HandlerRegistry. Method invocations are parsed into call specs, and
 * local declarations, classic for loops and enhanced for loops get statement handlers that are
 * registered once in init. Any other node type goes to the base parser.
 */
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
     * Only method_invocation nodes are parsed here. One with no name field yields null, and an
     * unqualified call gives a null object in the spec.
     */
    override fun parseCall(interp: Interpreter, node: SyntaxNode): CallSpec? {
        if (node.type() != "method_invocation") {
            return super.parseCall(interp, node)
        }
        val methodName = node.field("name") ?: return null

        return CallSpec(interp.textOf(methodName), node.field("object"), namedChildren(node.field("arguments")))
    }

    init {
        registerStatement("local_variable_declaration") { interp, node -> declareLocals(interp, node) }
        registerStatement("for_statement") { interp, node -> runFor(interp, node) }
        registerStatement("enhanced_for_statement") { interp, node -> runEnhancedFor(interp, node) }
    }

    /**
     * Declarators are declared in source order, and one whose name cannot be read goes to
     * unsupported.
     */
    private fun declareLocals(interp: Interpreter, node: SyntaxNode) {
        for (decl in node.children().filter { it.type() == "variable_declarator" }) {
            val nameNode = decl.field("name")
            val varName = nameNode?.let { interp.textOf(it) }
            if (varName == null) {
                interp.unsupported(node)
            } else {
                interp.declareVariable(
                    node,
                    varName,
                    decl.field("value")
                )
            }
        }
    }

    /**
     * Every init clause runs once before the loop, so the condition and update can see its
     * variables.
     */
    private fun runFor(interp: Interpreter, node: SyntaxNode) {
        for (init in node.fields("init")) {
            interp.execute(init)
        }
        interp.runFor(node, node.field("condition"), node.field("update"), node.field("body"))
    }

    /**
     * A missing name or value goes to unsupported, and the callback binds each element to the loop
     * name.
     */
    private fun runEnhancedFor(interp: Interpreter, node: SyntaxNode) {
        val nameNode = node.field("name")
        val varName = nameNode?.let { interp.textOf(it) } ?: run {
            interp.unsupported(node)
        }
        val iterable = node.field("value") ?: run {
            interp.unsupported(node)
        }
        val body = node.field("body")
        interp.forEachElement(node, varName, iterable, body) { elem ->
            interp.define(
                varName,
                elem
            )
        }
    }
}
