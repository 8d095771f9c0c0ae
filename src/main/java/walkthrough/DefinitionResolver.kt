/*
 * Resolves each parsed call to its definition by sending a navigation request through the client,
 * with lookups run in parallel under a semaphore and a per-lookup timeout. A timeout sets a shared
 * deadline, and until it passes every lookup returns null without contacting the client, even in
 * later resolveCalls invocations. Errors other than cancellation are printed to stderr and become
 * null, while cancellation is rethrown so coroutine cancellation still propagates.
 */
package walkthrough

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.walkthrough.diagram.CallTarget
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

class DefinitionResolver(
    private val client: SourceClient,
    private val maxConcurrent: Int = 6,
    private val lookupTimeout: Duration = 4.seconds,
    private val backoffDelay: Duration = 10.seconds,
) : CallResolver {
    // After a lookup times out, further lookups are skipped until System.nanoTime() reaches this value.
    private val nextAllowedNanos = AtomicLong(Long.MIN_VALUE)

    override suspend fun resolveCalls(path: String, source: String, calls: List<ParsedCall>): List<CallTarget?> = coroutineScope {
        // The semaphore is created per invocation, so maxConcurrent limits one call's lookups, not
        // concurrent invocations together.
        val gate = Semaphore(maxConcurrent)
        // awaitAll returns results in the order of the deferreds, so targets keep the order of
        // calls.
        calls.map { call ->
            async {
                // A negative name column skips the call before it takes a permit.
                if (call.nameColumn < 0) return@async null
                gate.withPermit {
                    if (System.nanoTime() < nextAllowedNanos.get()) return@withPermit null
                    val holder = withTimeoutOrNull(lookupTimeout) { TargetHolder(goToDefinition(path, source, call)) }
                    if (holder == null) {
                        // With the default 10 seconds, a timeout at time T blocks lookups until T
                        // plus 10 seconds, while lookups already past the check keep running.
                        nextAllowedNanos.set(System.nanoTime() + backoffDelay.inWholeNanoseconds)
                    }
                    holder?.target
                }
            }
        }.awaitAll()
    }

    override suspend fun readLibrarySource(path: String): String? = try {
        // A timeout returns null without logging.
        withTimeoutOrNull(lookupTimeout) { client.readSource(path).text }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // A failed read is logged and yields null.
        System.err.println("Flow: the library source $path could not be read: ${cause.message}")
        null
    }

    private suspend fun goToDefinition(path: String, source: String, call: ParsedCall): CallTarget? {
        return try {
            val response = client.navigate(
                NavigationRequest(
                    path,
                    source,
                    call.nameLine - 1,
                    call.nameColumn,
                ),
            )
            if (response.status != "resolved") return null
            // Only the first target is kept.
            response.targets.firstOrNull()?.let {
                CallTarget(it.path, it.line + 1, it.external, it.label)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            System.err.println("Flow: Go to Definition failed for ${call.name} in $path:${call.nameLine}: ${cause.message}")
            null
        }
    }

    /** Wraps a lookup result so that an unresolved call can be told apart from a timeout. */
    private class TargetHolder(val target: CallTarget?)
}
