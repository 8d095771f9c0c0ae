package walkthrough

import com.altatix.client.response.FlowNode

/** The whole workspace graph at one [snapshot]. */
data class FlowGraph(val nodes: List<FlowNode>, val edges: List<FlowEdge>, val snapshot: String?)
