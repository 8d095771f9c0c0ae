/*
 * Turns source text into a SyntaxNode tree wrapped in a ParseResult, using the tree-sitter grammar
 * picked by a language id. Each grammar is built once per id and kept in a shared map behind a
 * lock. Each parse gets its own TSParser, which is closed afterwards. The native tree is copied
 * depth-first through one cursor, keeping node types, field names, positions and parent links.
 */
package walkthrough

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar of a language id into a [ParseResult]. */
object Parser {
    private val grammars = HashMap<String, TSLanguage>()

    /**
     * The lock means concurrent first calls for one id build a single grammar; an unknown id
     * throws before anything is stored, so every later call with it throws again.
     */
    private fun grammar(languageId: String): TSLanguage = synchronized(grammars) {
        grammars.getOrPut(languageId) {
            when (languageId) {
                "kotlin" -> TreeSitterKotlin()
                "java" -> TreeSitterJava()
                "javascript" -> TreeSitterJavascript()
                "typescript" -> TreeSitterTypescript()
                "tsx" -> TreeSitterTsx()
                "python" -> TreeSitterPython()
                "go" -> TreeSitterGo()
                "rust" -> TreeSitterRust()
                "swift" -> TreeSitterSwift()
                else -> throw IllegalArgumentException("No grammar for language `$languageId`")
            }
        }
    }

    fun parse(languageId: String, source: String): ParseResult {
        val parser = TSParser()
        try {
            parser.setLanguage(grammar(languageId))
            val tree = parser.parseString(null, source)
            val root = tree.rootNode
            return ParseResult(source, copy(root, null, null), root.hasError())
        } finally {
            // Closing in finally frees the native parser even when the grammar lookup or the parse
            // throws.
            parser.close()
        }
    }

    /** Copies the tree with a cursor, whose field names are reliable where a child's own lookup is not. */
    private fun copy(ts: TSNode, parent: SyntaxNode?, field: String?, cursor: TSTreeCursor = TSTreeCursor(ts)): SyntaxNode {
        val node = SyntaxNode(
            type = ts.type,
            named = ts.isNamed,
            extra = ts.isExtra,
            fieldName = field,
            parent = parent,
            startLine = ts.startPoint.row + 1,
            endLine = ts.endPoint.row + 1,
            startColumn = ts.startPoint.column,
            start = ts.startByte,
            end = ts.endByte,
        )
        if (cursor.gotoFirstChild()) {
            do {
                // The recursion shares this cursor: each call leaves it back on the child it
                // started from, so gotoNextSibling here moves on at the right level. With children
                // a and b, copying a's subtree ends with the cursor on a again, and the loop then
                // steps to b.
                node.kids.add(copy(cursor.currentNode(), node, cursor.currentFieldName(), cursor))
            } while (cursor.gotoNextSibling())
            // Returns the cursor to this node, so the caller's own sibling step works from here.
            cursor.gotoParent()
        }
        return node
    }
}
