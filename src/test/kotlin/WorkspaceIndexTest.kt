/*
 * Checks WorkspaceIndex against the bundled workspace folder: the graph's nodes and call edges,
 * the structure of a function body, reference sites, read spans, and a snapshot that tracks file
 * changes. The second test copies the folder into a temporary directory, so appending to a file
 * leaves the shared resource untouched.
 */
import java.nio.file.Path
import kotlin.io.path.appendText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import walkthrough.FlowEdge
import walkthrough.ReferenceSite
import walkthrough.WorkspaceIndex

class WorkspaceIndexTest {
    private val fixture = Path.of(javaClass.getResource("/workspace")!!.toURI())

    @Test
    fun indexesNodesCallsStructuresAndReferences() {
        val index = WorkspaceIndex(fixture)
        val graph = index.graph()
        // Node ids are file and declaration line; the owner is the class, or the file name without
        // extension for top-level code such as checkout.
        assertEquals(
            setOf(
                "src/Cart.kt:3 class Cart Cart", "src/Cart.kt:4 function total Cart",
                "src/Checkout.kt:3 class Prices Checkout", "src/Checkout.kt:4 function priceOf Prices",
                "src/Checkout.kt:7 function checkout Checkout", "src/tally.py:1 class Tally tally",
                "src/tally.py:2 function add Tally", "web/greet.ts:1 class Formatter greet",
                "web/greet.ts:2 function label Formatter", "web/greet.ts:7 function greet greet",
            ),
            graph.nodes.map { "${it.id} ${it.kind} ${it.label} ${it.owner}" }.toSet(),
        )
        assertEquals(
            setOf(
                FlowEdge("src/Cart.kt:4", "src/Checkout.kt:4", "call", 7),
                FlowEdge("src/Checkout.kt:7", "src/Cart.kt:4", "call", 8),
                FlowEdge("web/greet.ts:7", "web/greet.ts:2", "call", 8),
            ),
            graph.edges.toSet(),
        )
        assertEquals(listOf(FlowEdge("src/Checkout.kt:7", "src/Cart.kt:4", "call", 8)), index.edgesOf("src/Cart.kt:4", outgoing = false))

        val total = index.structureOf("src/Cart.kt:4")!!
        assertEquals(listOf("items: List<String>", "coupon: String?"), total.parameters.map { "${it.name}: ${it.type}" })
        // Blocks come in source order with nested ones after their parent: the loop spans 6-8 and
        // holds the assignment on 7, and the if spans 9-11 with its body on 10.
        assertEquals(
            listOf("5 assign", "6-8 loop", "7 assign", "9-11 branch", "10 assign", "12 return"),
            total.blocks.map { (if (it.line == it.endLine) "${it.line}" else "${it.line}-${it.endLine}") + " " + it.kind },
        )
        assertEquals("if (coupon == \"HALF\")", total.blocks[3].title)
        // A Python parameter without an annotation gets an empty type.
        assertEquals(listOf("amount" to "int", "note" to ""), index.structureOf("src/tally.py:2")!!.parameters.map { it.name to it.type })
        // A class id yields no structure; only functions have one.
        assertNull(index.structureOf("src/Cart.kt:3"))

        // Each site names the calling node, its label and the variable that keeps the result.
        assertEquals(listOf(ReferenceSite("src/Checkout.kt:7", "checkout", "due")), index.referencesOf("src/Cart.kt:4")!!.sites)
        assertEquals(listOf(ReferenceSite("web/greet.ts:7", "greet", "text")), index.referencesOf("web/greet.ts:2")!!.sites)
        assertEquals("    val due = cart.total(items, null)", index.readSpan("src/Checkout.kt", 8, 8)!!.text)
    }

    @Test
    fun snapshotChangesWhenAFileChanges(@TempDir dir: Path) {
        fixture.toFile().copyRecursively(dir.toFile())
        val index = WorkspaceIndex(dir)
        val before = index.graph().snapshot
        assertEquals(before, index.snapshot)
        dir.resolve("src/tally.py").appendText("\ndef extra(x):\n    return x\n")
        val after = index.graph()
        assertNotEquals(before, after.snapshot)
        // The function added by the append is found by id through the same index object, without
        // building a new one.
        assertEquals("extra", index.nodeById("src/tally.py:5")?.label)
    }
}
