package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.client.request.WalkFact
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.WalkEvent
import com.altatix.walkthrough.DefaultWalkthroughManager
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The AI walkthrough through the service, with a scripted model of the test's own. */
class WalkthroughJobTest {
    @TempDir
    lateinit var dir: Path

    /** Answers each request with the next reply of the script; the requests are kept. */
    private class Scripted(vararg replies: (ChatRequest) -> ChatResponse) : ChatModel {
        /**
         * Replies are consumed front to back; a request beyond the script makes removeFirst throw,
         * so each test must script at least as many replies as the manager asks for.
         */
        val script = ArrayDeque(replies.toList())
        val requests = mutableListOf<ChatRequest>()
        override fun doChat(request: ChatRequest): ChatResponse {
            // Recorded before replying, so a request whose reply blocks or throws is still
            // counted.
            requests += request
            return script.removeFirst()(request)
        }

        /** The answers the tools gave to the model before the [n]th request, by tool name. */
        fun answers(n: Int) = requests[n].messages().filterIsInstance<ToolExecutionResultMessage>().associate { it.toolName() to it.text() }
    }

    /**
     * Tool request ids are c0, c1 and so on by position. The finish reason defaults to
     * TOOL_EXECUTION; LENGTH marks a reply cut off at the output limit.
     */
    private fun calls(vararg calls: Pair<String, String>, finish: FinishReason = FinishReason.TOOL_EXECUTION): (ChatRequest) -> ChatResponse = {
        val requests = calls.mapIndexed { i, (name, args) -> ToolExecutionRequest.builder().id("c$i").name(name).arguments(args).build() }
        ChatResponse.builder().aiMessage(AiMessage.from(requests)).finishReason(finish).build()
    }

    private fun workspace(): Path {
        val root = Files.createDirectories(dir.resolve("ws/src"))
        Files.writeString(root.resolve("Cart.kt"), CART)
        // A class file under build: the list_files assertion expects only src/Cart.kt, so this
        // file must not be listed.
        Files.createDirectories(dir.resolve("ws/build")).resolve("Cart.class").toFile().writeText("x")
        return dir.resolve("ws")
    }

    /**
     * Builds a new workspace, index and manager on each call; ModelClient wraps the model under
     * the name m, and a null model leaves the AI unconfigured. Events arrive through the callback
     * and are returned once runBlocking finishes.
     */
    private fun walk(model: ChatModel?, request: WalkthroughRequest = WALK, cancelled: () -> Boolean = { false }): List<WalkEvent> {
        val events = mutableListOf<WalkEvent>()
        runBlocking {
            DefaultWalkthroughManager(WorkspaceIndex(workspace()), ModelClient(model, "m"), CallResolver.none())
                .runWalkthrough(request, cancelled) { events += it }
        }
        return events
    }

    private val writeAll = arrayOf(
        "write_overview" to """{"summary":"Totals the cart.","overview":"Sums the items.","phases":[{"title":"Check","summary":"s","first_line":5}]}""",
        "explain_lines" to """{"lines":[{"line":5,"title":"Refuses an empty cart","detail":"d"},{"line":6,"title":"Adds up","detail":"d"},{"line":7,"title":"Takes the discount","detail":"d"}]}""",
        "finish_walk" to """{"result":"The caller gets the total."}""",
    )

    @Test
    fun `one reply runs its several tool calls in order, the read tools answer, and the terminal tool ends the run`() {
        // The first reply mixes read tools, one of them for a name absent from the index. The
        // second writes everything and then asks for a further explain_lines that must never run.
        val model = Scripted(
            calls(
                "read_code" to """{"symbol_id":"src/Cart.kt:4"}""",
                "find_references" to """{"symbol_id":"Cart.total"}""",
                "describe_class" to """{"name":"Cart"}""",
                "list_files" to """{"folder":""}""",
                "read_code" to """{"symbol_id":"Basket.total"}""",
            ),
            calls(*writeAll, "explain_lines" to """{"lines":[{"line":5,"title":"Again","detail":"d"}]}"""),
        )
        val events = walk(model)
        // `answers` maps tool name to text, so of the two read_code results only the later one,
        // for Basket.total, is kept; the earlier one is checked by position on the next line.
        val answers = model.answers(1)
        assertTrue("5 |         if (items.isEmpty())" in model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>()[0].text())
        assertTrue("Cart.checkout at src/Cart.kt:11" in answers.getValue("find_references") && "result kept in paid" in answers.getValue("find_references"))
        assertTrue("Functions: total (line 4" in answers.getValue("describe_class"))
        assertEquals("src/Cart.kt", answers.getValue("list_files"))
        assertTrue("Nothing in the index is named Basket.total" in answers.getValue("read_code"))
        // The prompt's brief names the walked lines; the model was asked twice, the call after finish_walk never ran.
        assertTrue("Lines to explain: 5, 6, 7." in (model.requests[0].messages()[1] as UserMessage).singleText())
        assertEquals(2, model.requests.size)
        assertEquals(listOf("Refuses an empty cart", "Adds up", "Takes the discount"), events.mapNotNull { it.explanation?.title })
        // The summary given to write_overview becomes the meta event's title, and its overview
        // becomes the meta summary.
        assertEquals("Totals the cart.", events.single { it.type == "meta" }.title)
        assertEquals("Sums the items.", events.single { it.type == "meta" }.summary)
        // The last context event lists the file, the walked function and its class, in that order.
        assertEquals(listOf("Cart.kt", "Cart.total", "Cart"), events.last { it.type == "context" }.contexts.map { it.label })
        assertEquals(listOf("result", "done"), events.takeLast(2).map { it.type })
    }

    @Test
    fun `a reply cut off at the output limit runs none of its calls, and a ToolException goes back to the model, a terminal tool's too`() {
        // The first reply is cut off with LENGTH. The second tries explain_lines and finish_walk
        // before any overview, and both are refused. The third writes all three in order.
        val model = Scripted(
            calls(writeAll[0], finish = FinishReason.LENGTH),
            calls(writeAll[1], writeAll[2]),
            calls(*writeAll),
        )
        val events = walk(model)
        // None of the cut-off reply's calls ran, so the next request ends with a user message
        // nudging the model.
        val nudge = model.requests[1].messages().last() as UserMessage
        assertTrue("cut off at the output limit" in nudge.singleText() && "Nothing is written yet" in nudge.singleText())
        assertEquals("Write the overview first with write_overview, then explain_lines.", model.answers(2).getValue("explain_lines"))
        // A refused terminal tool does not end the run: its refusal goes back like any other.
        assertEquals("Write the overview first with write_overview.", model.answers(2).getValue("finish_walk"))
        // Exactly one meta and three explanation events: the refused calls emitted nothing.
        assertEquals(1, events.count { it.type == "meta" })
        assertEquals(3, events.count { it.type == "explanation" })
        assertEquals("done", events.last().type)
    }

    @Test
    fun `a cancelled run ends quietly with done`() {
        val stop = AtomicBoolean(false)
        // The only reply raises the cancel flag and then blocks; the run must still end with just
        // a status and a done event.
        val model = Scripted({ stop.set(true); Thread.sleep(10_000); error("not interrupted") })
        val events = walk(model, cancelled = stop::get)
        assertEquals(listOf("status", "done"), events.map { it.type })
    }

    @Test
    fun `errors come as one error event before done`() {
        // Each erroneous run must end with done and hold exactly one error event, or `single`
        // fails.
        fun error(model: ChatModel?, request: WalkthroughRequest) = walk(model, request).also { assertEquals("done", it.last().type) }
            .single { it.type == "error" }.error!!
        // The model is null in these first three calls too, yet the validation errors are
        // reported, so the request is checked before the model is.
        assertEquals("WALKTHROUGH_INVALID", error(null, WALK.copy(steps = emptyList())).code)
        assertEquals("WALKTHROUGH_NOT_FOUND", error(null, WALK.copy(symbolId = "src/Cart.kt:99")).code)
        assertEquals("The walk does not match the function any more. Start it again.", error(null, WALK.copy(steps = listOf(WalkFact(40)))).message)
        assertEquals("AI_NOT_CONFIGURED", error(null, WALK).code)
        // A model that never writes is nudged until the budget's replies are spent.
        val silent = Scripted(*Array(12) { { _: ChatRequest -> ChatResponse.builder().aiMessage(AiMessage.from("Thinking.")).build() } })
        assertEquals("The model did not explain the walk. Try again.", error(silent, WALK).message)
        assertEquals(12, silent.requests.size)
    }

    @Test
    fun `read tools refuse what lies outside the workspace`() {
        val index = WorkspaceIndex(workspace())
        runBlocking {
            assertThrows<ToolException> { DirectoryTool(index).execute(ToolCall("1", "list_files", """{"folder":"../.."}""")) }
            // The secret file sits one level above the workspace root, reached by ../secret.txt.
            Files.writeString(dir.resolve("secret.txt"), "s")
            assertThrows<ToolException> { FileReadTool(index).execute(ToolCall("1", "read_code", """{"file":"../secret.txt"}""")) }
            assertThrows<ToolException> { FileReadTool(index).execute(ToolCall("1", "read_code", """{"file":"src/Nope.kt"}""")) }
            assertTrue(FileReadTool(index).execute(ToolCall("1", "read_code", """{"file":"src/Cart.kt","start_line":11,"end_line":11}""")).summary.endsWith("11 |         val paid = cart.total(2)"))
        }
    }

    private companion object {
        const val CART = """package shop

class Cart(val items: List<Int>) {
    fun total(discount: Int): Int {
        if (items.isEmpty()) throw IllegalStateException("empty")
        val sum = items.sum()
        return sum - discount
    }

    fun checkout(cart: Cart): Int {
        val paid = cart.total(2)
        return paid
    }
}
"""
        val WALK = WalkthroughRequest(
            symbolId = "src/Cart.kt:4",
            steps = listOf(WalkFact(5, kind = "branch", arm = "else"), WalkFact(6, kind = "assign"), WalkFact(7, kind = "return")),
            result = "returns 4",
        )
    }
}
