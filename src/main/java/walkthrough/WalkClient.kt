package walkthrough

import com.altatix.client.response.CodeSpanResponse
import java.nio.file.Path

/** The workspace as the service's jobs see it: its root, its index and line ranges of its files. */
interface WalkClient : CodeRepository {
    fun rootPath(): Path?
    fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpanResponse?

    /** A node's code from its first line, at most [maxLines] lines, `truncated` when cut. */
    fun readSpan(nodeId: String, maxLines: Int): CodeSpanResponse? {
        val node = nodeById(nodeId) ?: return null
        val end = minOf(node.endLine, node.startLine + maxLines - 1)
        return readSpan(node.file, node.startLine, end)?.copy(truncated = end < node.endLine)
    }
}
