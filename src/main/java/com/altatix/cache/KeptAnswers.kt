package com.altatix.cache

import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.CoroutineScope
import walkthrough.MemoryCache

/**
 * Model answers keyed by (scope, target, signature): in memory under [policy], and in a disk store
 * once one is attached. Each answer is computed once per key on [scope].
 */
class KeptAnswers<T>(
    scope: CoroutineScope,
    policy: MemoryPolicy,
    private val encode: (T) -> ByteArray,
    private val decode: (ByteArray) -> T,
) : Sized {
    private val memory = MemoryCache<String, T>(scope, policy)

    @Volatile
    private var disk: DiskStore? = null

    override val size: Int get() = memory.size

    /** The stored answer for the key, else [compute]'s, which is kept; [force] skips the stored one. */
    suspend fun answer(scope: String, target: String, key: String, force: Boolean = false, compute: suspend () -> T): T {
        val id = keyOf(scope, target, key)
        if (force) memory.invalidate(id)
        return memory.getOrLoad(id) {
            val store = disk
            val kept = if (force) null else store?.read(id)?.let { runCatching { decode(it) }.getOrNull() }
            kept ?: compute().also { store?.write(id, encode(it)) }
        }
    }

    suspend fun cached(scopeId: String, targetId: String, signature: String, computeFresh: suspend () -> T): T =
        answer(scopeId, targetId, signature, false, computeFresh)

    fun attachDisk(store: DiskStore) {
        disk = store
    }

    companion object {
        /** A hash of the parts, each length-prefixed so that no two lists of parts meet. */
        fun keyOf(vararg parts: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            parts.forEach { digest.update("${it.length}:$it".toByteArray(Charsets.UTF_8)) }
            return HexFormat.of().formatHex(digest.digest())
        }
    }
}
