package walkthrough

/** A parsed text: its root node, whether the parser met an error, and the text's bytes. */
class ParseResult internal constructor(
    source: String,
    private val rootNode: SyntaxNode,
    val hasErrors: Boolean,
) {
    private val utf8: ByteArray = source.toByteArray(Charsets.UTF_8)

    fun root(): SyntaxNode = rootNode
    fun bytes(): ByteArray = utf8

    /** The source text a node spans. */
    fun text(node: SyntaxNode): String = String(utf8, node.startByte(), node.endByte() - node.startByte(), Charsets.UTF_8)
    fun textOf(node: SyntaxNode): String = text(node)

    /** The node's text on one line, whitespace folded, cut to [max] characters with an ellipsis. */
    fun snippet(node: SyntaxNode, max: Int): String {
        val flat = text(node).replace(Regex("\\s+"), " ").trim()
        return if (flat.length <= max) flat else flat.take(max - 1).trimEnd() + "…"
    }

    /** The first line of the node's text, trimmed and cut to [max] characters. */
    fun headerText(node: SyntaxNode, max: Int): String {
        val first = text(node).lineSequence().first().trim()
        return if (first.length <= max) first else first.take(max - 1).trimEnd() + "…"
    }
}
