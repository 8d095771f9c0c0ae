/*
 * Runs the walkthrough service's diagram jobs against the fixture projects under the /diagrams
 * resources. The jobs covered are activity diagrams, value traces, sequence diagrams and the
 * ranked list of entry flows. Each test builds a fresh DefaultWalkthroughManager through
 * service(), which puts a WorkspaceIndex over one project root and a DefinitionResolver whose
 * LocalSourceClient also reads the shared lib folder. Symbols are addressed as "path:line" ids.
 * Results are cast or unwrapped with !!, so a missing diagram fails the test at that point.
 */
package walkthrough

import com.altatix.client.response.ActivityDiagram
import com.altatix.walkthrough.DefaultWalkthroughManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.LocalSourceClient

/** Activity diagrams, value journeys, sequence diagrams and entry points, through the service. */
class DiagramJobsTest {
    /**
     * The !! makes a missing /diagrams resource fail while the test instance is built, before any
     * test body runs.
     */
    private val fixtures = Path.of(javaClass.getResource("/diagrams")!!.toURI())

    /**
     * The root defaults to the shop fixture. The entry-point test passes a copy in a temporary
     * folder so it can add a file. The lib fixture folder is passed alongside the root in every
     * service built here.
     */
    private fun service(root: Path = fixtures.resolve("shop")): WalkthroughService =
        DefaultWalkthroughManager(
            WorkspaceIndex(root), ModelClient(null, "none"),
            DefinitionResolver(LocalSourceClient(root, listOf(fixtures.resolve("lib")))),
        )

    /**
     * Lets assertions walk a diagram by node titles and edge labels instead of generated ids. It
     * takes the first node titled fromTitle, then the first edge leaving it with that label, and
     * returns the title of the node that edge enters. Every lookup uses first, so a missing title
     * or label throws NoSuchElementException and fails the test. With duplicate titles, only the
     * first such node is considered. An empty label selects an unlabeled edge.
     */
    private fun ActivityDiagram.edge(fromTitle: String, label: String): String {
        val from = nodes.first { it.title == fromTitle }.id
        val to = edges.first { it.from == from && it.label == label }.to
        return nodes.first { it.id == to }.title
    }

    @Test
    fun `activity diagram draws calls, an else-if chain and a loop left by break`() = runBlocking {
        val service = service()
        // The id names the declaration line of the function. The node on the next line is expected
        // to be a call whose target label names the callee as Pricing.total.
        val order = service.getActivityDiagram("src/Checkout.kt:8") as ActivityDiagram
        assertEquals("Pricing.total", order.nodes.first { it.line == 9 }.targetLabel)
        // The else-if chain: the "no" edge of the first check enters the second check, and that
        // check's "no" edge enters the final return.
        assertEquals("Check price > 1000", order.edge("Check price <= 0", "no"))
        assertEquals("Return grade(price)", order.edge("Check price > 1000", "no"))

        val total = service.getActivityDiagram("src/Pricing.kt:4") as ActivityDiagram
        // The "yes" edge of the negative-item check enters a break node. The break's unlabeled
        // edge leaves the loop straight for the return, and some edge of kind "back" must re-enter
        // the loop node.
        assertEquals("break", total.edge("Check item < 0", "yes"))
        assertEquals("Return sum", total.edge("break", ""))
        assertTrue(total.edges.any { it.kind == "back" && it.to == total.nodes.first { n -> n.kind == "loop" }.id })
        // A TypeScript flow must draw a back edge too, so loops are expected in more than one
        // grammar.
        assertTrue((service.getActivityDiagram("web/cart.ts:23") as ActivityDiagram).edges.any { it.kind == "back" })
        // An id in a file the fixture does not contain yields null, not an exception.
        assertNull(service.getActivityDiagram("src/Nowhere.kt:1"))
    }

    @Test
    fun `returns go through finally, and when and switch arms are labeled`() = runBlocking {
        val service = service()
        val discount = service.getActivityDiagram("src/Pricing.kt:13") as ActivityDiagram
        val returns = discount.nodes.filter { it.title.startsWith("Return amount") }.map { it.id }
        // Both returns sit inside a try with a finally, so each return node is expected to have
        // exactly one edge labeled "finally", two in all.
        assertEquals(2, discount.edges.count { it.from in returns && it.label == "finally" })
        val grade = service.getActivityDiagram("src/Checkout.kt:21") as ActivityDiagram
        // A when's branch edges are labeled with each arm's condition in source order, with the
        // last arm labeled "else".
        assertEquals(listOf("price > 100", "price > 10", "else"), grade.edges.filter { it.kind == "branch" }.map { it.label })
        // A returned arm of several statements draws them all before its return.
        assertEquals("Return label", grade.edge("val label = \"high\"", ""))
        val round = service.getActivityDiagram("web/cart.ts:11") as ActivityDiagram
        assertEquals(listOf("case 0", "default"), round.edges.filter { it.kind == "branch" }.map { it.label })
        // nodes[1] is the node right after the first one. Here it is a return of n * 2, and in the
        // Go file a switch given the generic title "Switch on a value".
        assertEquals("Return n * 2", (service.getActivityDiagram("web/cart.ts:21") as ActivityDiagram).nodes[1].title)
        assertEquals("Switch on a value", (service.getActivityDiagram("src/grade.go:3") as ActivityDiagram).nodes[1].title)
    }

    @Test
    fun `a value is followed into the called function and back to the caller that stores it`() = runBlocking {
        val service = service()
        // single() demands exactly one use of items. It is a "passed" use whose onward target is
        // the items parameter of the function at Pricing.kt:4, so the trace continues into the
        // callee.
        val items = service.traceValue("src/Checkout.kt:8", "items")!!.uses.single()
        assertEquals("passed", items.kind)
        assertEquals("src/Pricing.kt:4" to "items", items.onward!!.symbolId to items.onward!!.name)

        // From inside the callee, the "returned" use of sum leads onward back to the caller's
        // variable total.
        val returned = service.traceValue("src/Pricing.kt:4", "sum")!!.uses.first { it.kind == "returned" }
        assertEquals("total", returned.onward!!.name)
        assertEquals("condition", service.traceValue("src/Checkout.kt:8", "price")!!.uses.first().kind)
        assertEquals("derived", service.traceValue("web/cart.ts:23", "n")!!.uses.single().kind)
        assertEquals("derived", service.traceValue("src/Pricing.kt:4", "item")!!.uses.last().kind)
    }

    @Test
    fun `sequence diagram follows calls, outside libraries, recursion and the depth limit`() = runBlocking {
        val service = service()
        // Depth 4 reaches the recursion. The call message carries a returnId that must point at a
        // message of kind "return" sent from the Pricing lane.
        val deep = service.getSequenceDiagram("src/Checkout.kt:8", 4)!!
        val call = deep.messages.first { it.label == "total(items)" }
        assertEquals("lane:Pricing" to "return", deep.messages.first { it.id == call.returnId }.let { it.from to it.kind })
        val charge = deep.messages.first { it.label == "charge(price)" }
        // The charge call goes to the outside lane ext:Gateway and is drawn inside two frames.
        assertEquals("ext:Gateway" to 2, charge.to to charge.frameIds.size)
        // The library class's own calls are followed, into a second library class.
        assertTrue(deep.messages.any { it.from == "ext:Gateway" && it.to == "ext:Ledger" && it.label == "record(amount)" })
        // The recursive call is drawn once only, and a note states that countdown calls back into
        // the flow.
        assertEquals(1, deep.messages.count { it.label == "countdown(n - 1)" })
        assertTrue(deep.notes.any { "Pricing.countdown calls back into the flow" in it })

        // At depth 2 the countdown calls are left out entirely, and a note reports the cut
        // starting with "Calls deeper than 2 levels".
        val shallow = service.getSequenceDiagram("src/Checkout.kt:8", 2)!!
        assertTrue(shallow.messages.none { it.label.startsWith("countdown") })
        assertTrue(shallow.notes.any { it.startsWith("Calls deeper than 2 levels") })
        // `new Tax()` on the line of `.apply(left)` is not drawn as a second call of apply, and the
        // loop holding only the hidden `Number("10")` draws no frame.
        val settle = service.getSequenceDiagram("web/cart.ts:23", 1)!!
        assertEquals(listOf("apply(left)"), settle.messages.filter { it.kind == "call" }.map { it.label })
        assertTrue(settle.frames.isEmpty())
    }

    @Test
    fun `entry points are ranked by reach and kept until the snapshot changes`(@TempDir dir: Path) = runBlocking {
        val root = dir.resolve("shop")
        // The fixture is copied so that writing Main.kt below changes only the temporary copy.
        fixtures.resolve("shop").toFile().copyRecursively(root.toFile())
        val service = service(root)
        val flows = service.listFlows()
        // Flows are expected in descending order of reach: 5, then 3, then 2.
        assertEquals(listOf("src/Checkout.kt:8" to 5, "web/cart.ts:6" to 3, "web/cart.ts:23" to 2), flows.map { it.flowId to it.reach })
        // assertSame requires the identical list instance while nothing on disk has changed, so
        // listFlows must return a kept result.
        assertSame(flows, service.listFlows())

        Files.writeString(root.resolve("src/Main.kt"), "fun main() {\n    Pricing().audit(3)\n}\n")
        val again = service.listFlows()
        assertNotSame(flows, again)
        assertEquals("Main.main", again.first { it.flowId == "src/Main.kt:1" }.label)
    }
}
