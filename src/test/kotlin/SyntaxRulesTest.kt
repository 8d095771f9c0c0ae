import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.NamedValue
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import walkthrough.WalkEvaluator
import walkthrough.WorkspaceIndex

/** The rules of each language's syntax registry, run through WalkEvaluator over src/test/resources/syntax. */
class SyntaxRulesTest {
    private val folder = Path.of(javaClass.getResource("/syntax")!!.toURI())
    private val evaluator = WalkEvaluator(WorkspaceIndex(folder))

    /** The value [name] in [file] returns on the inputs `name=value`, or how the run ended. */
    private fun value(file: String, name: String, vararg inputs: String): String {
        val line = folder.resolve(file).toFile().readLines().indexOfFirst { Regex("\\b$name\\(").containsMatchIn(it) } + 1
        val request = WalkEvalRequest("$file:$line", inputs = inputs.map { NamedValue(it.substringBefore('='), it.substringAfter('=')) })
        val outcome = evaluator.evaluate(request)!!.outcome!!
        return if (outcome.kind == "returned") outcome.value!! else "${outcome.kind}: ${outcome.why} ${outcome.needs}"
    }

    @Test
    fun kotlinWhenConditionsTryValuesTrailingLambdasAndNamedArguments() {
        assertEquals(listOf("\"small\"", "null", "\"text\"", "\"far\"", "\"mid\""),
            listOf("5", "null", "\"a\"", "500", "50").map { value("rules.kt", "size", "x=$it") })
        assertEquals("\"1-2-3 16\"", value("rules.kt", "joined", "xs=listOf(1, 2, 3)"))
        assertEquals(listOf("12", "0"), listOf("\"12\"", "\"x\"").map { value("rules.kt", "parsed", "s=$it") })
        // `i++` gives the old value; `and`/`or` on integers are bitwise.
        assertEquals("567", value("rules.kt", "bumped", "n=5"))
    }

    @Test
    fun javaDeclaresEveryDeclaratorAndRunsForInitializersOnce() =
        assertEquals("15", value("Rules.java", "steps", "xs={1, 2}"))

    @Test
    fun javaScriptObjectLiteralsForInOfDestructuringAndTypeScriptWrappers() {
        assertEquals("\"a,b,m 12 number 21\"", value("rules.ts", "shape", "o={a: 1}", "xs=[1, 2, 3]"))
        // A postfix update gives the old value, a prefix one the new.
        assertEquals("57", value("rules.ts", "counted", "n=5"))
    }

    @Test
    fun pythonUnpacksLoopTargetsAndChainsComparisons() {
        assertEquals("\"highhigh7\"", value("rules.py", "grade", "scores=[4, 12, 1]", "table={\"a\": 1, \"b\": 4}"))
        // An f-string's format spec is not applied, and `[x.y]` holds an unknown: neither text is a guess.
        assertEquals(listOf("stopped", "stopped"), listOf("True", "False").map { value("rules.py", "shown", "x={}", "fmt=$it").substringBefore(':') })
    }

    @Test
    fun goSwitchBreakEndsOnlyTheSwitchAndZeroValuesAndLiteralsAreBuilt() =
        assertEquals("[21, \"low\"]", value("rules.go", "Tally", "xs=[]int{1, 2, 3}", "mode=2"))

    @Test
    fun rustMatchPatternsBlockLikeTailsAndTurbofishPaths() {
        assertEquals("\"some-2\"", value("rules.rs", "classify", "n=2", "o=Some(1)"))
        assertEquals("\"huge-200\"", value("rules.rs", "classify", "n=200", "o=None"))
        assertEquals("\"origin\"", value("rules.rs", "classify", "n=0", "o=None"))
        assertEquals("7", value("rules.rs", "second", "xs=vec![4, 7]"))
    }
}
