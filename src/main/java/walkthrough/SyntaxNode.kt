package walkthrough

/**
 * One node of a parse tree, copied out of tree-sitter: its grammar type, the field it sits under
 * in its parent, its parent, all its children (named and anonymous, in order), 1-based lines and
 * UTF-8 byte offsets into the parsed text.
 */
class SyntaxNode internal constructor(
    val type: String,
    private val named: Boolean,
    private val extra: Boolean,
    val fieldName: String?,
    val parent: SyntaxNode?,
    val startLine: Int,
    val endLine: Int,
    val startColumn: Int,
    private val start: Int,
    private val end: Int,
) {
    val children: List<SyntaxNode> get() = kids
    internal val kids = ArrayList<SyntaxNode>()

    /** Anonymous tokens (keywords, punctuation) and extras (comments) are not real children. */
    @get:JvmName("anonymousFlag") val isAnonymous: Boolean get() = !named || extra

    val kind: String get() = type
    val line: Int get() = startLine

    fun type(): String = type
    fun children(): List<SyntaxNode> = kids
    fun fieldName(): String? = fieldName
    fun startLine(): Int = startLine
    fun endLine(): Int = endLine
    fun startByte(): Int = start
    fun endByte(): Int = end
    fun isAnonymous(): Boolean = isAnonymous
    fun isNamed(): Boolean = !isAnonymous

    fun child(field: String): SyntaxNode? = kids.firstOrNull { it.fieldName == field }
    fun childByField(field: String): SyntaxNode? = child(field)
    fun field(field: String): SyntaxNode? = child(field)
    fun childByFieldName(field: String): SyntaxNode? = child(field)

    fun childrenByField(field: String): List<SyntaxNode> = kids.filter { it.fieldName == field }
    fun childrenByFieldName(field: String): List<SyntaxNode> = childrenByField(field)
    fun childrenOfField(field: String): List<SyntaxNode> = childrenByField(field)
    fun fields(field: String): List<SyntaxNode> = childrenByField(field)

    fun firstNamedChild(): SyntaxNode? = kids.firstOrNull { !it.isAnonymous }

    fun findChild(vararg types: String): SyntaxNode? = kids.firstOrNull { it.type in types }
    fun firstChildOfType(vararg types: String): SyntaxNode? = findChild(*types)
    fun childOfTypes(vararg types: String): SyntaxNode? = findChild(*types)

    /** Every node below this one, depth first, in source order (this node first). */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque<SyntaxNode>().apply { addLast(this@SyntaxNode) }
        while (stack.isNotEmpty()) {
            val next = stack.removeLast()
            yield(next)
            for (i in next.kids.indices.reversed()) stack.addLast(next.kids[i])
        }
    }

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$type@$startLine"
}
