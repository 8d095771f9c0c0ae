import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.EvalOutcome
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import walkthrough.WalkEvaluator
import walkthrough.WorkspaceIndex

/** The evaluation job: WalkEvaluator over the workspace index of src/test/resources/eval. */
class EvaluationTest {
    private val folder = Path.of(javaClass.getResource("/eval")!!.toURI())
    private val evaluator = WalkEvaluator(WorkspaceIndex(folder))

    /** Evaluates the function [name] declared in [file] on the inputs `name=value`. */
    private fun run(file: String, name: String, vararg inputs: String, assume: Map<String, String> = emptyMap()): WalkEvaluation {
        val line = folder.resolve(file).toFile().readLines().indexOfFirst { Regex("(fun|def|func|fn|function|int|\\)) $name\\(").containsMatchIn(it) } + 1
        val request = WalkEvalRequest(
            "$file:$line",
            inputs = inputs.map { NamedValue(it.substringBefore('='), it.substringAfter('=')) },
            assumptions = assume.map { NamedValue(it.key, it.value) },
        )
        return evaluator.evaluate(request)!!
    }

    private fun outcome(file: String, name: String, vararg inputs: String): EvalOutcome =
        run(file, name, *inputs).outcome!!

    /** A branch, a loop, a library call and a call into another function of the project, in each dialect. */
    private fun assertWalk(result: WalkEvaluation, value: String, callee: String) {
        assertEquals(EvalOutcome("returned", value, result.outcome!!.endLine), result.outcome, result.steps.joinToString("\n"))
        val kinds = result.steps.map { it.kind }.toSet()
        assertTrue(kinds.containsAll(listOf("branch", "loop", "call", "return")), kinds.toString())
        assertTrue(result.steps.any { it.kind == "call" && it.enter?.label?.endsWith(callee) == true }, result.steps.toString())
    }

    @Test
    fun kotlin() = assertWalk(run("Shop.kt", "total", "prices=listOf(50, 70, 200)", "limit=100"), "110", "discount")

    @Test
    fun java() = assertWalk(run("Orders.java", "shipping", "weight=2", "zone=1"), "10", "base")

    @Test
    fun typescript() = assertWalk(
        run("cart.ts", "checkout", "items=[{price: 10, qty: 2}, {price: 0, qty: 1}, {price: 3.5, qty: 2}]", "coupon=\"\""),
        "27", "applyCoupon",
    )

    @Test
    fun python() = assertWalk(run("stats.py", "summary", "values=[4, -1, 6]", "scale=3"), "9", "describe")

    @Test
    fun go() = assertWalk(run("calc.go", "Score", "words=[]string{\"ab\", \"\", \"cde\"}", "bonus=4"), "9", "weight")

    @Test
    fun rust() = assertWalk(run("parse.rs", "parse_all", "items=vec![1, 2, 50]", "limit=10"), "Ok{0=11}", "check")

    @Test
    fun truthinessAndArithmeticFollowTheDialect() {
        // Python: an empty list is false; JS: an empty string is false (and 0 was skipped above).
        assertEquals("\"none\"", outcome("stats.py", "label", "items=[]").value)
        assertEquals("27", outcome("cart.ts", "applyCoupon", "amount=27", "coupon=\"\"").value)
        // `/` truncates between Kotlin integers (65 / 2 == 32), not in Python; `//` floors.
        assertEquals("\"B\"", outcome("Shop.kt", "grade", "score=65").value)
        assertEquals("3.5", outcome("stats.py", "ratio", "a=7", "b=2").value)
        // Dividing by zero throws the dialect's own error.
        assertEquals(EvalOutcome("threw", "ZeroDivisionError{message=\"division by zero\"}", 24), outcome("stats.py", "ratio", "a=1", "b=0"))
        assertEquals("threw", outcome("Shop.kt", "half", "n=0").kind)
    }

    @Test
    fun languageRulesOfControlFlow() {
        // Kotlin `?:` on null, then `when` without subject falls to `else`.
        assertEquals("\"C\"", outcome("Shop.kt", "grade", "score=null").value)
        // `break` leaves the loop at the first big value.
        assertEquals("12", outcome("Shop.kt", "firstBig", "xs=listOf(3, 12, 40)").value)
        // A jump to a label is not modelled: the run stops rather than continue the inner loop.
        assertEquals("stopped", outcome("Shop.kt", "pairs", "n=2").kind)
        // Rust `?` returns the callee's Err at once.
        assertEquals("Err{0=\"negative\"}", outcome("parse.rs", "parse_all", "items=vec![1, -3]", "limit=10").value)
        // Go's `total, bonus = bonus, total` swaps: reading both before writing either.
        val go = run("calc.go", "Score", "words=[]string{\"ab\", \"cde\"}", "bonus=4")
        assertTrue(go.steps.any { it.line == 18 && it.values.map { v -> v.value } == listOf("4", "5") }, go.steps.toString())
        // Python's negative index reads from the end.
        val py = run("stats.py", "summary", "values=[4, -1, 6]", "scale=3")
        assertTrue(py.steps.any { it.text == "last = values[-1]" && it.values.single().value == "6" }, py.steps.toString())
    }

    @Test
    fun thrownErrorsAreCaughtOrEndTheRun() {
        assertEquals("-1", outcome("Orders.java", "parse", "text=\"\"").value)
        // A Kotlin `try` is an expression: the catch's last line is its value.
        assertEquals("-1", outcome("Shop.kt", "toNum", "s=\"x\"").value)
        assertEquals(EvalOutcome("threw", "IllegalArgumentException{message=\"empty\"}", 26), outcome("Orders.java", "check", "n=0"))
    }

    @Test
    fun callsIntoTheProjectThroughSelfAReceiverTheSameObjectOrAnObjectName() {
        // `Rates.rate(…)` names a Kotlin object, not a variable: the call is followed.
        assertEquals("15", outcome("Shop.kt", "price", "qty=3").value)
        // Python `self.scale(x)` in a class without attributes is still a call into the project.
        assertEquals("31", outcome("stats.py", "read", "x=3").value)
        // Java's `balance()` without a receiver runs on the caller's object and reads its field.
        assertEquals("15", outcome("Orders.java", "add", "amount=5", "this.cents=10").value)
        // Go's receiver `m` is `this`; its unset field leaves a part of the result unknown, so the run stops.
        assertEquals(listOf("stopped", "m.Base"), outcome("calc.go", "Read", "x=3").let { listOf(it.kind, it.needs) })
    }

    @Test
    fun anUnknownInputStopsWhereItDecidesAndAnAssumptionGoesOn() {
        val result = run("Shop.kt", "total", "limit=100")
        val stopped = result.outcome!!
        assertEquals(listOf("stopped", "prices", true), listOf(stopped.kind, stopped.needs, stopped.askable))
        assertEquals("stopped", result.steps.last().status)
        val assumed = run("Shop.kt", "total", "prices=listOf(1, 2)", assume = mapOf("limit" to "0"))
        assertEquals("0", assumed.outcome!!.value)
    }
}
