package walkthrough

/**
 * A call description: the member [name], its [target] node and [args], the [alias] it is shown
 * under (defaults to [name]), an optional [fallback] node, and an [optional] flag.
 */
class CallSpec(
    val name: String,
    val target: SyntaxNode?,
    val args: List<SyntaxNode>,
    val alias: String = name,
    val fallback: SyntaxNode? = null,
    val optional: Boolean = false,
)
