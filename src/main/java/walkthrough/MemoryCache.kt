package walkthrough

import com.altatix.cache.MemoryPolicy
import com.altatix.cache.Sized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Values in memory, at most [policy]'s maxEntries (the least recently used goes first), each for
 * its ttl. A load runs once per key on [scope]: it outlives the cancellation of one caller and ends
 * when the scope is cancelled. A failed load is not kept.
 */
class MemoryCache<K : Any, V>(scope: CoroutineScope, private val policy: MemoryPolicy) : Sized {
    private class Entry<V>(val value: Deferred<V>, val created: Long)

    // A failed load must not cancel the scope's other work.
    private val loads = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    override val size: Int get() = synchronized(entries) { entries.values.count { fresh(it) } }

    suspend fun getOrLoad(key: K, loader: suspend () -> V): V {
        val entry = synchronized(entries) {
            live(key) ?: Entry(loads.async { loader() }, System.nanoTime()).also { entry ->
                entries[key] = entry
                while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
                entry.value.invokeOnCompletion { failure ->
                    if (failure != null) synchronized(entries) { if (entries[key] === entry) entries.remove(key) }
                }
            }
        }
        return entry.value.await()
    }

    /** The loaded value, or null when none is loaded or it expired. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun peek(key: K): V? = synchronized(entries) { live(key) }?.value
        ?.takeIf { it.isCompleted && it.getCompletionExceptionOrNull() == null }?.getCompleted()

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    // The entry while within its ttl; an expired one is dropped.
    private fun live(key: K): Entry<V>? {
        val entry = entries[key] ?: return null
        if (fresh(entry)) return entry
        entries.remove(key)
        return null
    }

    private fun fresh(entry: Entry<V>) = System.nanoTime() - entry.created <= policy.ttl.toNanos()
}
