package walkthrough

/**
 * Pairs a name with the syntax node of its value: a keyword argument.
 */
class TypedBinding(val name: String, val value: SyntaxNode, val isFlag: Boolean)
