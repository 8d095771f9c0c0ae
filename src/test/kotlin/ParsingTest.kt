/*
 * Checks the parsing layer. Language.detect picks a grammar from a file name, Parser.parse builds
 * a tree, and SourceParser extracts symbols, calls and parameters from that tree or the text.
 * Symbol ids take the form "file:line" with 1-based lines, while node offsets are UTF-8 byte
 * counts. Each test parses small inline source, so no resource files are read.
 */
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import walkthrough.Parser

class ParsingTest {
    /** One function in each grammar: its id, name and parameters with their declared types. */
    @Test
    fun parsesOneFunctionInEachLanguage() {
        val cases = listOf(
            "a.kt" to "fun area(w: Int, h: Int): Int {\n    return w * h\n}\n",
            "A.java" to "class A {\n  int area(int w, int h) { return w * h; }\n}\n",
            "a.js" to "function area(w, h) { return w * h; }\n",
            "a.ts" to "function area(w: number, h: number): number { return w * h; }\n",
            "a.tsx" to "function area(w: number, h: number) { return <b>{w * h}</b>; }\n",
            "a.py" to "def area(w: int, h):\n    return w * h\n",
            "a.go" to "package m\n\nfunc area(w int, h int) int { return w * h }\n",
            "a.rs" to "fn area(w: i32, h: i32) -> i32 { w * h }\n",
            "a.swift" to "func area(w: Int, h: Int) -> Int { return w * h }\n",
        )
        // The declared type expected for the first parameter, keyed by language id. The JavaScript
        // entry is empty because the snippet has no annotation, and the tsx case adds a JSX
        // return.
        val types = mapOf(
            "kotlin" to "Int", "java" to "int", "javascript" to "", "typescript" to "number", "tsx" to "number",
            "python" to "int", "go" to "int", "rust" to "i32", "swift" to "Int",
        )
        for ((file, text) in cases) {
            // detect receives the text through a lambda. The !! fails the case if no grammar
            // matches the file name.
            val language = Language.detect(file) { text }!!
            val tree = Parser.parse(language.id, text)
            assertFalse(tree.hasErrors, file)
            // single demands exactly one callable symbol per snippet, so an extra or missing
            // function fails the case.
            val symbol = SourceParser.parse(file, language, text).symbols.single { it.callable }
            val line = if (language == Language.GO) 3 else if (language == Language.JAVA) 2 else 1
            assertEquals("$file:$line" to "area", symbol.id to symbol.name)
            // functionAt locates the function node starting on the given line, and its parameters
            // are read from that node.
            val parameters = SourceParser.parametersOf(tree, SourceParser.functionAt(tree, language, line)!!)
            assertEquals(listOf("w", "h"), parameters.map { it.name }, file)
            assertEquals(types.getValue(language.id), parameters.first().type, file)
        }
    }

    @Test
    fun offsetsAreUtf8BytesAndLinesStartAtOne() {
        val text = "fun f() {\n    val s = \"é€\"; mul(s)\n}\n"
        val tree = Parser.parse("kotlin", text)
        val mul = tree.root().descendants().first { it.type == "simple_identifier" && tree.text(it) == "mul" }
        // é takes one byte more in UTF-8 than in chars, € two more.
        assertEquals(text.indexOf("mul") + 1 + 2, mul.startByte())
        // Lines are 1-based for both nodes and the root.
        assertEquals(2, mul.startLine)
        assertEquals(1, tree.root().startLine())
        val call = SourceParser.parse("f.kt", Language.KOTLIN, text).calls.single()
        // Column 18 equals the zero-based character offset of mul within its line, whereas
        // startByte counts bytes. The caller id names the enclosing function f at f.kt:1.
        assertEquals(Triple(2, 18, "f.kt:1"), Triple(call.nameLine, call.nameColumn, call.callerId))
    }

    @Test
    fun restParametersAreNamedWithoutTheirDots() {
        val rest = listOf("A.java" to "class A { int f(String... rest) { return 0; } }", "a.ts" to "function f(...rest: number[]) {}").map { (file, text) ->
            val language = Language.detect(file) { text }!!
            val tree = Parser.parse(language.id, text)
            SourceParser.parametersOf(tree, SourceParser.functionAt(tree, language, 1)!!).single().let { it.name to it.type }
        }
        // Names drop the dots. Java keeps "String..." as the type, and TypeScript keeps the array
        // type "number[]".
        assertEquals(listOf("rest" to "String...", "rest" to "number[]"), rest)
    }

    @Test
    fun receiverTypeOfAGoPointerToAConstructedStruct() {
        val text = "package m\n\nfunc run() int {\n\ts := &Shop{Rate: 2}\n\treturn s.Price(3)\n}\n"
        // The receiver s comes from taking the address of a Shop literal, and its type is expected
        // as the plain struct name Shop.
        assertEquals("Shop", SourceParser.parse("a.go", Language.GO, text).calls.single().receiverType)
    }
}
