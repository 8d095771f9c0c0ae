package walkthrough

import com.altatix.cache.DiskStore
import com.altatix.cache.Sized

/** The caches of one run under their display names; the disk stores handed to it are cleaned up. */
class CacheRegistry {
    private val caches = LinkedHashMap<String, Sized>()

    fun register(name: String, cache: Sized) {
        synchronized(caches) { caches[name] = cache }
    }

    /** Drops the answers past their retention from [store]. */
    fun addDisk(store: DiskStore) = store.prune()

    /** Each cache's display name and entry count, in the order they were registered. */
    fun counts(): Map<String, Int> = synchronized(caches) { caches.mapValues { it.value.size } }
}
