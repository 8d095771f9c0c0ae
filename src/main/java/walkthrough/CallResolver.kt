package walkthrough

import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.walkthrough.diagram.CallTarget

/** Resolves outgoing calls to the symbol each call actually invokes. */
interface CallResolver {
    /**
     * @param path The file's workspace-relative path.
     * @param source The file text, exactly as it was analyzed.
     * @param calls The calls parsed out of it.
     * @return One target per call, in the same order. A `null` target means the call was not
     * resolved.
     */
    suspend fun resolveCalls(path: String, source: String, calls: List<ParsedCall>): List<CallTarget?>

    /**
     * Reads the source text at [path]. Returns `null` when it cannot be read; the default reads
     * nothing.
     */
    suspend fun readLibrarySource(path: String): String? = null

    companion object {
        /** Resolves no call: every target is `null`. */
        val Default: CallResolver = object : CallResolver {
            // Maps every call to null so the list keeps one entry per call, in order, as
            // resolveCalls promises.
            override suspend fun resolveCalls(path: String, source: String, calls: List<ParsedCall>): List<CallTarget?> =
                calls.map { null }
        }

        /** The resolver that resolves nothing: always the one [Default] instance. */
        fun none(): CallResolver = Default
    }
}
