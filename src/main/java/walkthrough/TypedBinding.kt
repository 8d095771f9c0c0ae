package walkthrough

/**
 * Pairs a name with a type held as a syntax node.
 */
class TypedBinding(val name: String, val type: SyntaxNode, val isFlag: Boolean)
