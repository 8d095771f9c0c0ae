package walkthrough

import com.altatix.ai.FolderRead
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/** Hears what the tools run inside [withFolderReads] read from the workspace at [root]. */
class FolderReads(val root: Path?, private val onRead: (FolderRead) -> Unit) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<FolderReads> {
        /** Tells the listener of the calling coroutine, if any, what was read. */
        suspend fun report(read: FolderRead) {
            currentCoroutineContext()[Key]?.onRead?.invoke(read)
        }
    }
}

/** Runs [block], sending every read a tool reports from inside it to [onRead]. */
suspend fun <T> withFolderReads(root: Path?, onRead: (FolderRead) -> Unit, block: suspend () -> T): T =
    withContext(FolderReads(root, onRead)) { block() }
