/*
 * Tests the explanation draft that collects a model's overview, per-line explanations and final
 * result for one walked function. It also tests the prompt text built from that walk and the
 * evaluator's value rules: truthiness per Dialect, literal parsing, and printf and template
 * formatting. walk() builds a WalkEvidence for a fixed Cart.total function, and fact() builds a
 * one-line WalkFact with no values. ExplainDraft reports through a callback, so the tests gather
 * the emitted WalkEvents in a list and inspect the latest one.
 */
package walkthrough

import com.altatix.client.request.WalkFact
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkPhase
import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.trace.ExplainDraft
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The explanation draft, the brief and its hints, truth in each dialect, literal values and the format forms. */
class DraftAndValueRulesTest {

    /**
     * The tokens set is what selects token-based hints such as the lambda one. callers holds one
     * line while callerCount is 3, which is why the brief is expected to say "…and 2 more".
     */
    private fun walk(language: String = "kotlin", facts: List<WalkFact>, tokens: Set<String> = emptySet()) = WalkEvidence(
        node = FlowNode(
            id = "src/Cart.kt:10", kind = "function", label = "total", owner = "Cart",
            file = "src/Cart.kt", language = language, startLine = 10, endLine = 14,
        ),
        span = CodeSpanResponse(
            text = "fun total(n: Int): Int {\n    if (n > 0) {\n        return n\n    }\n    return 0\n}",
            startLine = 10, endLine = 15, truncated = false,
        ),
        facts = facts,
        endNote = "returned 3",
        tokens = tokens,
        callers = listOf("src/Shop.kt:4 val sum = cart.total(3)"),
        callerCount = 3,
    )

    /**
     * endLine always equals line, and status defaults to "ran".
     */
    private fun fact(line: Int, kind: String, arm: String = "", status: String = "ran") =
        WalkFact(line = line, endLine = line, kind = kind, status = status, arm = arm, values = emptyList())

    @Test
    fun `the draft takes the overview first, refuses lines the walk does not stop at, and finishes`() {
        val events = ArrayList<WalkEvent>()
        val draft = ExplainDraft(walk(facts = listOf(fact(11, "branch", "then"), fact(12, "return"))), events::add)

        // Explaining lines before any overview throws ToolException and records no progress.
        assertThrows<ToolException> { draft.explainLines(listOf(ExplainDraft.Written(11, "Check", "Checks n."))) }
        assertFalse(draft.hasProgress)

        draft.writeOverview("Adds up", "Returns n when positive.", listOf(WalkPhase("Check", "Looks at n.", 99)))
        // A second overview is rejected, so exactly one "meta" event has been emitted.
        assertThrows<ToolException> { draft.writeOverview("again", "again", emptyList()) }
        assertEquals("meta", events.single().type)
        // The first stage is moved to the walk's first line whatever the model asked for.
        assertEquals(11, events.single().phases.single().firstLine)

        val reply = draft.explainLines(listOf(ExplainDraft.Written(11, "Check", "Checks n."), ExplainDraft.Written(13, "Nope", "")))
        assertTrue(reply.contains("Refused 13"), reply)
        assertEquals(listOf(12), draft.unexplainedLines)
        assertEquals(1, events.last().explanation!!.phaseIndex)

        // The result text is trimmed of surrounding spaces. Once the walk is finished,
        // progressHint has nothing to suggest and returns null.
        draft.finishWalk("  Returns 3.  ")
        assertTrue(draft.isFinished)
        assertEquals("Returns 3.", events.last().result)
        assertNull(WalkPrompts.progressHint(draft))
    }

    @Test
    fun `a brief is built from the walk with the hints that match it`() {
        val context = walk(facts = listOf(fact(11, "branch", "then"), fact(12, "return")), tokens = setOf("lambda_literal"))

        // A branch fact plus the lambda_literal token are expected to yield three hints. The
        // prompt separates its body from the hints with a blank line and writes each hint as a "-
        // " bullet, with the Kotlin scope-function hint last.
        val system = WalkPrompts.buildSystemPrompt(HintRules.hintsFor(context))
        assertEquals(3, HintRules.hintsFor(context).size)
        assertTrue(system.contains("\n\n- At a branch, say what the condition checks"), system)
        assertTrue(system.contains("- A lambda or nested function runs where it is called"))
        assertTrue(system.endsWith("`let`, `apply`, `also`, `run` run their block at once."))

        // The brief opens with owner.label, file, language and symbol id. It then lists the
        // inputs, the source numbered as "10 | …" from the span's startLine, and the facts
        // numbered from 1 with their arm. It ends with the lines still to explain.
        val brief = WalkPrompts.describeWalk(context, listOf(com.altatix.client.response.NamedValue("n", "3")))
        assertTrue(brief.startsWith("Function: Cart.total · src/Cart.kt · kotlin · symbol_id=src/Cart.kt:10"), brief)
        assertTrue(brief.contains("Walked with: n = 3"))
        assertTrue(brief.contains("…and 2 more (find_references)."))
        assertTrue(brief.contains("10 | fun total(n: Int): Int {\n11 |     if (n > 0) {"), brief)
        assertTrue(brief.contains("1. line 11 · branch · goes then"))
        assertTrue(brief.endsWith("Lines to explain: 11, 12."))
    }

    @Test
    fun `truth follows each dialect`() {
        val empty = Value.Arr(emptyList())
        // An empty list is false in Python but true in JS, while 0 is false in JS. Kotlin gives
        // null for an Int, as does Python for an unknown value. A Python object is true.
        assertEquals(false, Dialect.PYTHON.truthy(empty))
        assertEquals(true, Dialect.JS.truthy(empty))
        assertEquals(false, Dialect.JS.truthy(Value.fromLong(0)))
        assertNull(Dialect.KOTLIN.truthy(Value.fromLong(1)))
        assertNull(Dialect.PYTHON.truthy(Value.Unknown("not known")))
        assertEquals(true, Dialect.PYTHON.truthy(Value.Obj("Point")))
    }

    @Test
    fun `literal text parses into values`() {
        // Underscores in digits are dropped and "None" is null. ".5" without a leading digit stays
        // text, and "TRUE" parses in any case. Quoted commas stay inside their string, a trailing
        // comma is ignored, and blank text gives null.
        assertEquals(Value.fromLong(1000), ValueParser.parse("1_000"))
        assertEquals(Value.NullValue, ValueParser.parse("None"))
        assertEquals(Value.Str(".5"), ValueParser.parse(".5"))
        assertEquals(Value.getTrue(), ValueParser.parse("TRUE"))
        assertEquals(Value.Arr(listOf(Value.fromLong(1), Value.Str("a,b"))), ValueParser.parse("[1, 'a,b', ]"))
        assertNull(ValueParser.parse("  "))
    }

    @Test
    fun `printf and template forms format values`() {
        val error = Value.Obj("Error", mutableMapOf("message" to Value.Str("boom")))
        assertEquals(
            "2.35 boom 100% ff %d",
            ValueFormatter.formatPrintf("%.2f %s 100%% %x %d", listOf(Value.fromDecimal(BigDecimal("2.345")), error, Value.fromLong(255))),
        )
        assertEquals(
            "{x} 1.5 Ada [1, 2]",
            ValueFormatter.formatTemplate(
                "{{x}} {:.1} {name} {:?}",
                listOf(Value.fromDecimal(BigDecimal("1.46")), Value.Arr(listOf(Value.fromLong(1), Value.fromLong(2)))),
            ) { if (it == "name") Value.Str("Ada") else null },
        )
    }
}
