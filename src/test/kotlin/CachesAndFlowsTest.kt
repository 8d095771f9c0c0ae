/*
 * Exercises the walkthrough service against a temporary workspace holding one Cart.kt and a
 * scripted chat model. The model's call count shows whether an answer came from the model or from
 * a cache. The tests cover suggested inputs through the memory and disk caches, and AI-drawn
 * sequence diagrams with their cache keys and error codes. They also check cancellation on close,
 * MemoryCache expiry and eviction, disk retention in KeptAnswers, and SequenceSchema.toDiagram on
 * its own. The workspace and all caches live under the per-test temporary directory.
 */
package walkthrough

import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.response.FlowNode
import com.altatix.walkthrough.DefaultWalkthroughManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Suggested inputs, AI-drawn flows and the caches, through the service with a scripted model. */
class CachesAndFlowsTest {
    @TempDir
    lateinit var dir: Path

    /** A chat model of the test's own: answers [reply] to each request and counts them. */
    private class Scripted(var reply: (ChatRequest) -> String) : ChatModel {
        val calls = AtomicInteger()
        override fun doChat(request: ChatRequest): ChatResponse {
            calls.incrementAndGet()
            return ChatResponse.builder().aiMessage(AiMessage.from(reply(request))).build()
        }
    }

    /**
     * The folder and file are always the same, so a later call overwrites the source in place; the
     * edited-source case and the calls after it rely on that.
     */
    private fun workspace(source: String = CART): Path {
        val root = Files.createDirectories(dir.resolve("ws"))
        Files.writeString(root.resolve("Cart.kt"), source)
        return root
    }

    /**
     * Each manager gets its own WorkspaceIndex, but all of a test's managers share the disk cache
     * under dir/cache, which is how a new manager serves an answer an earlier one stored.
     */
    private fun manager(root: Path, model: Scripted?, name: String = "m1", registry: CacheRegistry = CacheRegistry()) =
        DefaultWalkthroughManager(WorkspaceIndex(root), ModelClient(model, name), CallResolver.none())
            .also { it.register(registry, DiskCaches(dir.resolve("cache"))) }

    /**
     * The reply also names x, which is not a parameter of total; the first test expects it to be
     * left out.
     */
    private val inputs = Scripted { """{"values":[{"name":"prices","value":"listOf(2, 3)"},{"name":"discount","value":"1"},{"name":"x","value":"9"}]}""" }

    @Test
    fun `inputs are asked once, then served from memory, and after a restart from disk`() = runBlocking {
        val first = manager(workspace(), inputs)
        val values = first.listValues(TOTAL)
        assertEquals(mapOf("prices" to "listOf(2, 3)", "discount" to "1"), values.associate { it.name to it.value })
        // The second call must be served from memory.
        assertEquals(values, first.listValues(TOTAL))
        first.close()
        // A fresh manager after close starts with empty memory, so this answer comes from disk and
        // the call count stays at 1.
        assertEquals(values, manager(workspace(), inputs).listValues(TOTAL))
        assertEquals(1, inputs.calls.get())
        // Another model or an edited source is another key.
        manager(workspace(), inputs, name = "m2").listValues(TOTAL)
        manager(workspace(CART.replace("sum - discount", "sum - discount * 2")), inputs).listValues(TOTAL)
        // Model name m2 and the edited source each miss the cache: 1 + 2 = 3 calls.
        assertEquals(3, inputs.calls.get())
        // No model and an uncached key (m3) give an empty list rather than an error.
        assertEquals(emptyList<Any>(), manager(workspace(), null, name = "m3").listValues(TOTAL))
    }

    @Test
    fun `a flow is drawn, matched to the code, cached per focus, redrawn on force`() = runBlocking {
        // The second request message carries the focus when one is given; FOCUSED answers those
        // requests, DRAWN the rest.
        val model = Scripted { request -> if ("Focus on" in (request.messages()[1] as UserMessage).singleText()) FOCUSED else DRAWN }
        val registry = CacheRegistry()
        val service = manager(workspace(), model, registry = registry)
        val diagram = service.buildSequenceDiagram(TOTAL, null, false)!!
        assertEquals(listOf("sum(prices)"), diagram.messages.map { it.label })
        assertEquals(TOTAL, diagram.messages.single().callerId)
        // A blank focus is served like no focus, from cache, so the count stays at 1.
        assertEquals(diagram, service.buildSequenceDiagram(TOTAL, " ", false))
        assertEquals(1, model.calls.get())
        assertEquals(2, service.buildSequenceDiagram(TOTAL, "the discount", false)!!.messages.size)
        // force redraws although the unfocused diagram is cached, making a third call.
        service.buildSequenceDiagram(TOTAL, null, true)
        assertEquals(3, model.calls.get())
        assertEquals(
            listOf("Flows · entry points", "Flows · drawn by AI, replies", "Flows · drawn by AI", "Walkthrough · suggested inputs"),
            registry.counts().keys.toList(),
        )
        // Two drawn diagrams are held, the unfocused one and the focused one; the forced redraw
        // does not add a third.
        assertEquals(2, registry.counts()["Flows · drawn by AI"])

        model.reply = { """{"lanes":[],"messages":[{"from":"a","to":"b","kind":"call","label":"x()","file":"Cart.kt","line":40,"frames":[]}],"frames":[],"notes":[]}""" }
        assertEquals("FLOW_UNMATCHED", assertThrows<WalkthroughException> { runBlocking { service.buildSequenceDiagram(TOTAL, null, true) } }.code)
        model.reply = { "I can't draw that." }
        // A reply that is not JSON gives FLOW_INVALID.
        assertEquals("FLOW_INVALID", assertThrows<WalkthroughException> { runBlocking { service.buildSequenceDiagram(TOTAL, null, true) } }.code)
        val none = manager(workspace(), null)
        // The focus "other" was never drawn, so there is no cached diagram to serve in place of
        // the missing model.
        assertEquals("AI_NOT_CONFIGURED", assertThrows<WalkthroughException> { runBlocking { none.buildSequenceDiagram(TOTAL, "other", false) } }.code)
    }

    @Test
    fun `close cancels a load in flight`() = runBlocking {
        val asked = CountDownLatch(1)
        val interrupted = CountDownLatch(1)
        // The model blocks until it is interrupted, and asked proves the request is in flight
        // before close is called.
        val model = Scripted {
            asked.countDown()
            try { Thread.sleep(10_000) } catch (e: InterruptedException) { interrupted.countDown() }
            "{}"
        }
        val service = manager(workspace(), model)
        val pending = async(Dispatchers.Default) { service.listValues(TOTAL) }
        asked.await()
        service.close()
        // The cancelled load yields an empty list, and interrupted shows the model's thread was
        // interrupted within 5 seconds.
        assertEquals(emptyList<Any>(), pending.await())
        assertTrue(interrupted.await(5, java.util.concurrent.TimeUnit.SECONDS))
    }

    @Test
    fun `memory entries expire after the ttl and beyond maxEntries`() = runBlocking {
        // At most one entry, each living 200 ms.
        val cache = MemoryCache<String, Int>(CoroutineScope(SupervisorJob()), MemoryPolicy(1, Duration.ofMillis(200)))
        assertEquals(1, cache.getOrLoad("a") { 1 })
        assertEquals(1, cache.peek("a"))
        // 250 ms outlasts the 200 ms ttl.
        Thread.sleep(250)
        assertNull(cache.peek("a"))
        assertEquals(2, cache.getOrLoad("a") { 2 })
        cache.getOrLoad("b") { 3 }
        // Loading b pushes a out, since at most one entry is kept.
        assertNull(cache.peek("a"))
        assertEquals(1, cache.size)
    }

    @Test
    fun `a disk answer is read back by a new cache within the retention`() = runBlocking {
        // Each call builds a new KeptAnswers with empty memory over the same disk directory, so
        // any hit comes from disk.
        fun kept(retention: Duration) = KeptAnswers<String>(CoroutineScope(SupervisorJob()), MemoryPolicy(10, Duration.ofHours(1)), { it.toByteArray() }, { String(it) })
            .also { it.attachDisk(DiskCaches(dir).open("answers", 1, DiskPolicy(retention))!!) }
        kept(Duration.ofDays(1)).answer("root", "f", "k") { "kept" }
        // cached returns the stored "kept" without using its loader's value.
        assertEquals("kept", kept(Duration.ofDays(1)).cached("root", "f", "k") { "fresh" })
        // force ignores the stored answer.
        assertEquals("fresh", kept(Duration.ofDays(1)).answer("root", "f", "k", force = true) { "fresh" })
        // With zero retention the stored answer is not read back, so the loader runs.
        assertEquals("new", kept(Duration.ZERO).answer("root", "f", "k") { "new" })
    }

    @Test
    fun `toDiagram keeps the steps that cite a function and returns null when none is left`() {
        val graph = FlowGraph(
            listOf(
                FlowNode("Cart.kt:2", "function", "total", "Cart", "Cart.kt", "kotlin", 2, 6),
                FlowNode("Cart.kt:8", "function", "sum", "Cart", "Cart.kt", "kotlin", 8, 8),
            ),
            listOf(FlowEdge("Cart.kt:2", "Cart.kt:8", "call", 3)),
            null,
        )
        // The cited src/Cart.kt matches Cart.kt by suffix, and frame f1 is declared in draw.
        val call = """{"from":"c","to":"t","kind":"call","label":"sum(prices)","file":"src/Cart.kt","line":3,"frames":["f1"]}"""
        // Db.kt holds no function, so this step is dropped.
        val stray = """{"from":"c","to":"d","kind":"call","label":"save()","file":"Db.kt","line":3,"frames":[]}"""
        // Cites no code; it is kept only because it answers the c→t call.
        val back = """{"from":"t","to":"c","kind":"return","label":"sum","file":"","line":0,"frames":[]}"""
        fun draw(vararg steps: String) = SequenceSchema.toDiagram(
            graph,
            Json.mapper.readTree("""{"lanes":[{"id":"c","label":"Cart","kind":"entry"}],"messages":[${steps.joinToString(",")}],"frames":[{"id":"f1","kind":"alt","label":"discount > 0"}],"notes":["n"]}"""),
            "Cart.kt:2",
        )
        val diagram = draw(call, stray, back)!!
        assertEquals(listOf("call", "return"), diagram.messages.map { it.kind })
        assertEquals("Cart.kt:8", diagram.messages[0].calleeId)
        assertEquals(diagram.messages[1].id, diagram.messages[0].returnId)
        // Lanes appear in first-use order; d never appears because its message was dropped.
        assertEquals(listOf("c", "t"), diagram.lanes.map { it.id })
        // The frame takes the file of the first message citing it.
        assertEquals("Cart.kt", diagram.frames.single().filePath)
        // Without the call the return answers nothing, and with no message left the result is
        // null.
        assertNull(draw(stray, back))
    }

    companion object {
        /**
         * The id of total: its file and start line in CART.
         */
        private const val TOTAL = "Cart.kt:2"
        private val CART = """
            class Cart {
                fun total(prices: List<Int>, discount: Int): Int {
                    val sum = sum(prices)
                    if (discount > 0) return sum - discount
                    return sum
                }

                fun sum(prices: List<Int>): Int = prices.sum()
            }
        """.trimIndent() + "\n"
        /**
         * One self step inside total and one step citing Db.kt, where no function exists.
         */
        private const val DRAWN = """{"lanes":[{"id":"cart","label":"Cart","kind":"entry"}],"messages":[{"from":"cart","to":"cart","kind":"self","label":"sum(prices)","file":"Cart.kt","line":3,"frames":[]},{"from":"cart","to":"db","kind":"call","label":"save()","file":"Db.kt","line":1,"frames":[]}],"frames":[],"notes":[]}"""
        private const val FOCUSED = """{"lanes":[],"messages":[{"from":"cart","to":"cart","kind":"self","label":"sum(prices)","file":"Cart.kt","line":3,"frames":["d"]},{"from":"cart","to":"cart","kind":"self","label":"minus","file":"Cart.kt","line":4,"frames":["d"]}],"frames":[{"id":"d","kind":"alt","label":"discount > 0"}],"notes":[]}"""
    }
}
