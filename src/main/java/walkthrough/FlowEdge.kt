package walkthrough

/** An edge of the workspace graph: [from] calls [to] on [line] (`type` is "call"). */
data class FlowEdge(val from: String, val to: String, val type: String, val line: Int)
