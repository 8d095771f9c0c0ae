package walkthrough

import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.parse.ParsedSymbol

/**
 * The index of a workspace as the evaluator, the tracers and the diagram builders read it:
 * nodes, call edges, function structures, callers, file text and the snapshot.
 */
interface CodeRepository {
    fun nodeById(id: String): FlowNode?
    fun structureOf(id: String): WalkStructureResponse?
    fun edgesOf(id: String, outgoing: Boolean): List<FlowEdge>
    fun readFile(path: String): ByteArray
    fun graph(): FlowGraph
    fun symbolsIn(path: String): List<ParsedSymbol>
    fun referencesOf(symbolId: String): References?

    val snapshot: String? get() = graph().snapshot
}
