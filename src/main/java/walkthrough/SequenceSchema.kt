/*
 * Builds the JSON schema a model must follow to draw a sequence diagram, and turns the model's
 * JSON back into a SequenceDiagram checked against the project's FlowGraph. toDiagram walks the
 * messages in order and keeps a stack of open calls. That stack gives each kept message its
 * nesting depth and pairs each return with the call it answers. Lanes and frames are created only
 * when a kept message first refers to them, in that order. The private helpers build the schema
 * elements used by schema().
 */
package walkthrough

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonSchemaElement
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * The diagram FlowDrawer asks the model for, and its reading: each drawn step is kept only where
 * the code has it.
 */
object SequenceSchema {
    /**
     * Lanes; messages in order, each citing the file and line of its call and the ids of the frames
     * around it; frames (alt, opt, loop, par) with the code's condition; notes.
     */
    fun schema(): JsonObjectSchema = obj(
        "lanes" to array(obj("id" to STRING, "label" to STRING, "kind" to oneOf("entry", "code", "external"))),
        "messages" to array(
            obj(
                "from" to STRING, "to" to STRING, "kind" to oneOf("call", "self", "async", "return"), "label" to STRING,
                "file" to STRING, "line" to JsonIntegerSchema.builder().build(), "frames" to array(STRING),
            ),
        ),
        "frames" to array(obj("id" to STRING, "kind" to oneOf("alt", "opt", "loop", "par"), "label" to STRING)),
        "notes" to array(STRING),
    )

    /**
     * The diagram of [json], keeping each message whose cited file:line lies inside a function of
     * [graph] (the narrowest one is its caller), and each return that answers a kept call. Null when
     * no message is kept.
     */
    fun toDiagram(graph: FlowGraph, json: JsonNode, entryId: String): SequenceDiagram? {
        val functions = graph.nodes.filter { it.kind != "class" }
        // Declared lanes and frames by id; with a repeated id the last one wins, and a message's
        // frame id not declared here is dropped from it.
        val declaredLanes = json.path("lanes").associateBy { it.path("id").asString("") }
        val declaredFrames = json.path("frames").associateBy { it.path("id").asString("") }
        val lanes = LinkedHashMap<String, SequenceLane>()
        val frames = LinkedHashMap<String, SequenceFrame>()
        val messages = mutableListOf<SequenceMessage>()
        // The calls still open, innermost last: the depth of a message and what a return answers.
        val open = mutableListOf<Int>()

        // getOrPut fixes a lane on first use: a lane first met through a return (fn null) keeps no
        // file range even if a later call could give one; label falls back to the id and kind to
        // "code".
        fun lane(id: String, fn: FlowNode?) = lanes.getOrPut(id) {
            val declared = declaredLanes[id]
            SequenceLane(
                id = id,
                label = declared?.path("label")?.asString("")?.takeIf(String::isNotBlank) ?: id,
                kind = declared?.path("kind")?.asString("")?.takeIf(String::isNotBlank) ?: "code",
                filePath = fn?.file,
                startLine = fn?.startLine,
                endLine = fn?.endLine,
            )
        }

        for (step in json.path("messages")) {
            val from = step.path("from").asString("")
            val to = step.path("to").asString("")
            // A message without a kind is handled as a call.
            val kind = step.path("kind").asString("call")
            val file = step.path("file").asString("")
            val line = step.path("line").asInt(0)
            val caller = functions
                .filter { (it.file == file || file.endsWith("/" + it.file)) && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
            if (kind == "return") {
                // A return from t to c answers the innermost open call from c to t; a return that
                // answers nothing is dropped.
                val answered = open.indexOfLast { messages[it].from == to && messages[it].to == from }
                if (answered < 0) continue
                val callIndex = open[answered]
                val call = messages[callIndex]
                // Closing the answered call also closes any call opened inside it, so the return's
                // depth equals its call's depth.
                while (open.size > answered) open.removeLast()
                val id = "m${messages.size}"
                // The return's id is the index it is about to take, and the call is linked to it
                // through returnId.
                messages[callIndex] = call.copy(returnId = id)
                // A return need not cite code: without an enclosing function it borrows the call's
                // file, line and caller.
                messages += SequenceMessage(
                    id = id, from = lane(from, null).id, to = lane(to, null).id, kind = kind,
                    label = step.path("label").asString(""), detail = "",
                    filePath = caller?.file ?: call.filePath, beforeLine = if (caller != null) line else call.beforeLine,
                    callerId = caller?.id ?: call.callerId, calleeId = null, depth = open.size, frameIds = call.frameIds,
                )
                continue
            }
            // Any other message is dropped when its file:line lies in no function.
            caller ?: continue
            // A message from a lane further out closes the calls opened since.
            while (open.isNotEmpty() && messages[open.last()].to != from) open.removeLast()
            val label = step.path("label").asString("")
            // The callee is the single call edge from this caller on this line; with several, the
            // first whose target's name appears in the label, as "sum" in "sum(prices)"; otherwise
            // null.
            val calleeId = graph.edges.filter { it.type == "call" && it.from == caller.id && it.line == line }
                .let { edges -> edges.singleOrNull() ?: edges.firstOrNull { e -> functions.any { it.id == e.to && label.contains(it.label) } } }
                ?.to
            val frameIds = step.path("frames").values().map { it.asString("") }.filter { it in declaredFrames }
            // A frame is placed at the file and line of the first kept message that cites it.
            frameIds.forEach { id ->
                val frame = declaredFrames.getValue(id)
                frames.getOrPut(id) {
                    SequenceFrame(id = id, kind = frame.path("kind").asString("alt"), label = frame.path("label").asString(""), filePath = caller.file, line = line)
                }
            }
            lane(from, caller)
            lane(to, functions.firstOrNull { it.id == calleeId })
            messages += SequenceMessage(
                id = "m${messages.size}", from = from, to = to, kind = kind, label = label, detail = "",
                filePath = caller.file, beforeLine = line, callerId = caller.id, calleeId = calleeId,
                depth = open.size, frameIds = frameIds,
            )
            // Self messages open no call, so no return can answer them and they never deepen the
            // messages after them.
            if (kind != "self" && to != from) open += messages.size - 1
        }
        // No kept message means the drawing matches no code.
        if (messages.isEmpty()) return null
        val entry = graph.nodes.firstOrNull { it.id == entryId }
        // The entry label is owner.label, or the raw id when the entry node is not in the graph.
        return SequenceDiagram(
            entryFunctionId = entryId,
            entryLabel = entry?.let { "${it.owner}.${it.label}" } ?: entryId,
            lanes = lanes.values.toList(),
            messages = messages,
            frames = frames.values.toList(),
            hiddenItems = 0,
            notes = json.path("notes").values().map { it.asString("") }.filter(String::isNotBlank),
        )
    }

    /**
     * One string schema shared by every string property.
     */
    private val STRING = JsonStringSchema.builder().build()

    // Every property required and no other, as strict structured output wants.
    private fun obj(vararg properties: Pair<String, JsonSchemaElement>): JsonObjectSchema = JsonObjectSchema.builder()
        .addProperties(linkedMapOf(*properties)).required(properties.map { it.first }).additionalProperties(false).build()

    private fun array(items: JsonSchemaElement) = JsonArraySchema.builder().items(items).build()

    /**
     * An enum of the given values, used for the lane, message and frame kinds.
     */
    private fun oneOf(vararg values: String) = JsonEnumSchema.builder().enumValues(*values).build()
}
