package walkthrough

import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskStore
import java.nio.file.Files
import java.nio.file.Path

/** Opens the caches' disk stores under [folder], one folder a namespace and version. */
class DiskCaches(private val folder: Path = defaultFolder()) {
    /** The store, or null when its folder cannot be made. */
    fun open(namespace: String, version: Int, policy: DiskPolicy): DiskStore? = runCatching {
        DiskStore(Files.createDirectories(folder.resolve(namespace).resolve("v$version")), policy)
    }.getOrNull()

    companion object {
        /** WALKTHROUGH_CACHE_DIR, else ~/.cache/walkthrough. */
        fun defaultFolder(env: Map<String, String> = System.getenv()): Path =
            env["WALKTHROUGH_CACHE_DIR"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
                ?: Path.of(System.getProperty("user.home"), ".cache", "walkthrough")
    }
}
