package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant

/** Answers kept on disk in [folder], one plain file a key; a file older than the retention is not read. */
class DiskStore(val folder: Path, private val policy: DiskPolicy) {
    fun read(key: String): ByteArray? = runCatching {
        val file = folder.resolve(key)
        if (!Files.isRegularFile(file) || expired(file)) null else Files.readAllBytes(file)
    }.getOrNull()

    // Written beside and moved in, so a reader never sees half a file.
    fun write(key: String, bytes: ByteArray) {
        runCatching {
            val part = Files.write(Files.createTempFile(folder, key, ".part"), bytes)
            Files.move(part, folder.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /** Deletes the files past the retention. */
    fun prune() {
        runCatching { Files.list(folder).use { files -> files.filter(::expired).forEach(Files::deleteIfExists) } }
    }

    private fun expired(file: Path): Boolean =
        Files.getLastModifiedTime(file).toInstant().plus(policy.retention).isBefore(Instant.now())
}
