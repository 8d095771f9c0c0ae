package walkthrough

import com.altatix.client.request.WalkFact
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowNode

/*
 * A walk through one function: its node, source span, the steps taken,
 * how it ends, the syntax tokens it contains and its callers.
 */
class WalkEvidence(
    val node: FlowNode,
    val span: CodeSpanResponse,
    val facts: List<WalkFact>,
    val endNote: String,
    val tokens: Set<String>,
    val callers: List<String>,
    val callerCount: Int,
) {
    val functionName: String get() = "${node.owner}.${node.label}"
    val language: String get() = node.language
    val lines: List<Int> get() = facts.map { it.line }.distinct()
}
