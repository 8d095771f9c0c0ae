/*
 * Serves each walkthrough request by handing it to one helper, all built over the same workspace.
 * Blocking lookups run on the IO dispatcher. The helpers that start background work share one
 * supervisor scope, which close() cancels. Entry-point flows are kept in a memory cache keyed by
 * workspace root and index snapshot. register() exposes that cache and the helpers' caches to a
 * registry.
 */
package com.altatix.walkthrough

import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.NamedValue
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.ValueJourney
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkStructureResponse
import com.altatix.walkthrough.diagram.ActivityBuilder
import com.altatix.walkthrough.diagram.FlowDrawer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import walkthrough.CacheRegistry
import walkthrough.CallResolver
import walkthrough.CodeRepository
import walkthrough.InputSuggester
import walkthrough.MemoryCache
import walkthrough.ModelClient
import walkthrough.DiskCaches
import walkthrough.SequenceDiagramBuilder
import walkthrough.ValueJourneyTracer
import walkthrough.WalkClient
import walkthrough.WalkEvaluator
import walkthrough.WalkthroughExplainer
import walkthrough.WalkthroughService

internal class DefaultWalkthroughManager(
    private val workspace: WalkClient,
    models: ModelClient,
    calls: CallResolver,
) : AutoCloseable, WalkthroughService {

    /**
     * The SupervisorJob keeps one failed child from cancelling the others. The input suggester,
     * flow drawer and flow cache all use this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val store: CodeRepository = workspace
    private val walkEvaluator = WalkEvaluator(store)
    private val journeyResolver = ValueJourneyTracer(store)
    private val activityBuilder = ActivityBuilder(store)
    private val callService = SequenceDiagramBuilder(store, calls)
    private val valueService = InputSuggester(workspace, models, walkEvaluator, scope)
    private val flowDrawer = FlowDrawer(workspace, models, callService, scope)
    /**
     * cacheTtl lives in the companion, so it is already set when this field is initialized.
     */
    private val flowCache: MemoryCache<Snapshot, List<FlowEntry>> =
        MemoryCache(scope, MemoryPolicy(2L, cacheTtl))

    private val explainer = WalkthroughExplainer(workspace, models, walkEvaluator)

    override suspend fun loadStructure(name: String): WalkStructureResponse? = workspace.structureOf(name)

    override suspend fun runWalkthrough(
        request: WalkthroughRequest,
        isCancelled: () -> Boolean,
        onEvent: (WalkEvent) -> Unit,
    ) {
        // The explainer streams its progress through onEvent and checks isCancelled to stop early.
        explainer.explain(request, isCancelled, onEvent)
    }

    /**
     * runInterruptible interrupts the blocking evaluation thread when the calling coroutine is
     * cancelled.
     */
    override suspend fun evaluateWalk(request: WalkEvalRequest): WalkEvaluation? = runInterruptible(Dispatchers.IO) { walkEvaluator.evaluate(request) }

    override suspend fun listValues(name: String): List<NamedValue> = valueService.suggestInputs(name)

    override suspend fun traceValue(target: String, valueName: String): ValueJourney? = runInterruptible(Dispatchers.IO) { journeyResolver.follow(target, valueName) }

    override suspend fun getActivityDiagram(name: String): ActivityDiagram? = runInterruptible(Dispatchers.IO) { activityBuilder.build(name) }

    /**
     * withContext does not interrupt the thread, so a cancelled caller resumes only after
     * buildSequence returns.
     */
    override suspend fun getSequenceDiagram(name: String, depth: Int): SequenceDiagram? = withContext(Dispatchers.IO) {
        // Depth is clamped to 1..12, so 0 becomes 1, 50 becomes 12 and 5 stays 5.
        callService.buildSequence(name, depth.coerceIn(1, 12))
    }

    override suspend fun listFlows(): List<FlowEntry> {
        // A changed root or snapshot gives a different key, so the flows are reloaded instead of
        // being served stale.
        val key = Snapshot(workspace.rootPath()?.toString().orEmpty(), workspace.snapshot)
        // The blocking entry-point scan runs on IO inside the cache loader.
        return flowCache.getOrLoad(key) { runInterruptible(Dispatchers.IO) { callService.entryPoints() } }
    }

    override suspend fun buildSequenceDiagram(target: String, question: String?, force: Boolean): SequenceDiagram? =
        flowDrawer.draw(target, question, force)

    /**
     * disk may be null. It is passed on unchanged to the drawer and the suggester.
     */
    fun register(registry: CacheRegistry, disk: DiskCaches?) {
        registry.register("Flows · entry points", flowCache)
        flowDrawer.registerCaches(registry, disk)
        valueService.contribute(registry, disk)
    }

    /**
     * Cancelling the shared scope stops background work in every helper that was given it.
     */
    override fun close() = scope.cancel()

    /**
     * Data-class equality over both fields is what makes this usable as the flow-cache key.
     */
    private data class Snapshot(
        val root: String,
        val snapshot: String?,
    )

    companion object {
        // Entry-point flows are cached per index snapshot, so a new snapshot gets a fresh entry.
        private val cacheTtl: Duration = Duration.ofMinutes(10)
    }
}
