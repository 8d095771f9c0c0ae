/*
 * Wraps another tool and forwards every member to it except execute. On success, execute reports
 * one summary line through onSummary. On a ToolException, it reports the exception message and
 * rethrows, so callers still see the same failure. For successful results only, it also turns each
 * reported code location into a WalkContext for onLocation.
 */
package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WalkContext

/** Surfaces what each tool did and where the code stood; changes no result. */
class ObservingTool(
    private val delegate: Tool,
    private val onSummary: (String) -> Unit,
    /** Fires for each code location a successful call reports. */
    private val onLocation: ((WalkContext) -> Unit)?
) : Tool by delegate {
    override suspend fun execute(call: ToolCall): ToolResult {
        val result = try {
            delegate.execute(call)
        } catch (e: ToolException) {
            onSummary("${delegate.title}: ${e.message}")
            throw e
        }
        // The summary comes from a String output of kind "summary" if there is one, otherwise from
        // the result's own summary, for example "Explaining the lines: …".
        onSummary("${delegate.title}: ${result.outputs.firstOrNull { it.kind == "summary" }?.value as? String ?: result.summary}")
        // A missing or non-list "locations" value is skipped, as are its non-CodeLocation entries.
        // A missing label falls back to the file name, so "src/a/B.kt" gives "B.kt".
        onLocation?.takeIf { result.status == ToolStatus.SUCCESS }?.let { emit ->
            result.outputs.firstOrNull { it.kind == "locations" }?.value
                .let { it as? List<*> }
                .orEmpty()
                .filterIsInstance<CodeLocation>()
                .forEach { location ->
                    emit(
                        WalkContext(
                            location.label ?: location.file.substringAfterLast('/'),
                            location.file, location.startLine, location.endLine, delegate.title
                        )
                    )
                }
        }
        return result
    }
}
