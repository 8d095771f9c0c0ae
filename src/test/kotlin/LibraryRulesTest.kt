/*
 * Checks the per-language library rules that the evaluator relies on, in two ways. value()
 * evaluates one expression through SnippetEvaluator and formats it as a step would show it,
 * limited to 200 characters. outcome() runs a function from the /lib fixture files through
 * WalkEvaluator with a single input. Results are compared as formatted text, so quotes and
 * brackets in the expected strings are part of what is checked.
 */
package walkthrough

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.EvalOutcome
import com.altatix.client.response.NamedValue
import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Value
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules the languages' library registries rest on. */
class LibraryRulesTest {
    private val folder = Path.of(javaClass.getResource("/lib")!!.toURI())
    private val evaluator = WalkEvaluator(WorkspaceIndex(folder))

    /** The value of one expression, as a step shows it. */
    private fun value(dialect: Dialect, code: String, hint: String = "javascript") =
        format(SnippetEvaluator.evaluate(code, hint, dialect)!!, 200)

    /** How the function [name] of [file] ends on one input. */
    private fun outcome(file: String, name: String, input: String): EvalOutcome {
        val line = folder.resolve(file).toFile().readLines().indexOfFirst { it.contains("$name(") } + 1
        // The input is split at its first "=", so any later "=" belongs to the value.
        val request = WalkEvalRequest("$file:$line", inputs = listOf(NamedValue(input.substringBefore('='), input.substringAfter('='))))
        return evaluator.evaluate(request)!!.outcome!!
    }

    @Test
    fun `a method name is answered by the handlers of its receiver's kind`() {
        // Calls on a Boolean and an Int receiver both reach a toString handler. Python's dict.get
        // falls back to its default, and JS isNaN works as a bare function.
        assertEquals("\"true\"", value(Dialect.KOTLIN, "true.toString()"))
        assertEquals("\"5\"", value(Dialect.KOTLIN, "5.toString()"))
        assertEquals("0", value(Dialect.PYTHON, "{\"a\": 1}.get(\"b\", 0)"))
        assertEquals("false", value(Dialect.JS, "isNaN(5)"))
    }

    @Test
    fun `numbers and text follow each language's library`() {
        // Python rounds half to even (2.5 gives 2), while JS Math.round gives 3. int truncates
        // toward zero.
        assertEquals("2", value(Dialect.PYTHON, "round(2.5)"))
        assertEquals("3", value(Dialect.JS, "Math.round(2.5)"))
        assertEquals("-3", value(Dialect.PYTHON, "int(-3.9)"))
        // Python counts characters (5), while Go counts UTF-8 bytes (6), since é takes two bytes.
        assertEquals("5", value(Dialect.PYTHON, "len(\"héllo\")"))
        assertEquals("6", value(Dialect.GO, "len(\"héllo\")"))
        assertEquals("null", value(Dialect.KOTLIN, "\"4x\".toIntOrNull()"))
        // Splitting on an empty separator yields single characters. A slice whose end precedes its
        // start is empty, and a lambda passed to map runs for each element.
        assertEquals("[\"a\", \"b\"]", value(Dialect.GO, "strings.Split(\"ab\", \"\")"))
        assertEquals("[]", value(Dialect.JS, "[1, 2, 3].slice(2, 1)"))
        assertEquals("[2, 4]", value(Dialect.PYTHON, "list(map(lambda x: x * 2, [1, 2]))"))
        // Literal text read without a grammar: escapes are undone left to right, an escaped quote stays in its string.
        assertEquals(Value.Str("a\\n"), ValueParser.parse("\"a\\\\n\""))
        assertEquals(Value.Arr(listOf(Value.Str("a\",b"), Value.Str("c"))), ValueParser.parse("[\"a\\\",b\", \"c\"]"))
    }

    @Test
    fun `library calls change their receiver, run lambdas and throw the language's errors`() {
        assertEquals(EvalOutcome("returned", "5", 4), outcome("lib.py", "grow", "xs=[4]"))
        // The popped empty list throws IndexError. Its formatted value is cut short and ends with
        // "…", as is the NoSuchElementException message below. The line number in EvalOutcome is
        // where the function returned or threw.
        assertEquals(EvalOutcome("threw", "IndexError{message=\"pop from empty lis…}", 4), outcome("lib.py", "grow", "xs=[]"))
        assertEquals("10", outcome("lib.rs", "grow", "n=5").value)
        assertEquals("5", outcome("lib.js", "grow", "xs=[1]").value)
        // Text made from a value with an unknown part is unknown, not "[?]".
        assertEquals(listOf("stopped", "o.n"), outcome("lib.js", "show", "o={}").let { listOf(it.kind, it.needs) })
        assertEquals("\"42!\"", outcome("lib.go", "Parse", "s=\"21\"").value)
        assertEquals("\"strconv.Atoi: parsing \\\"x\\\": invalid syntax\"", outcome("lib.go", "Parse", "s=\"x\"").value)
        assertEquals("5", outcome("Lib.kt", "need", "x=5").value)
        assertEquals("1", outcome("Lib.kt", "indexSum", "xs=listOf(10, 20)").value)
        // Lib.need throws IllegalArgumentException for 0 and NoSuchElementException for 1, each at
        // a different line of the function, while 5 is returned as is.
        assertEquals(EvalOutcome("threw", "IllegalArgumentException{message=\"x must be positive\"}", 2), outcome("Lib.kt", "need", "x=0"))
        assertEquals(EvalOutcome("threw", "NoSuchElementException{message=\"No element matches…}", 3), outcome("Lib.kt", "need", "x=1"))
    }
}
