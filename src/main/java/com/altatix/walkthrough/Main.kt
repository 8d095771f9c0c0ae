package com.altatix.walkthrough

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ErrorResponse
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException
import stubs.LocalSourceClient
import walkthrough.CacheRegistry
import walkthrough.DefinitionResolver
import walkthrough.ModelClient
import walkthrough.DiskCaches
import walkthrough.WalkthroughException
import walkthrough.WalkthroughService
import walkthrough.WorkspaceIndex

/**
 * The start: indexes the workspace folder given as the first argument, then answers one command
 * a line from standard input with one line of JSON (each walk event on its own line):
 * `structure ID`, `walkthrough {json}`, `evaluate {json}`, `inputs ID`, `trace ID NAME`,
 * `activity ID`, `sequence ID DEPTH`, `flows`, `flow ID [--force] [question…]`, `caches`, `quit`.
 */
fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: error("usage: walkthrough <workspace folder>")).toAbsolutePath().normalize()
    val index = WorkspaceIndex(folder)
    val libraries = System.getenv("WALKTHROUGH_LIBRARIES").orEmpty().split(File.pathSeparator)
        .filter { it.isNotBlank() }.map { Path.of(it).toAbsolutePath().normalize() }
    val manager = DefaultWalkthroughManager(index, ModelClient.fromSettings(), DefinitionResolver(LocalSourceClient(folder, libraries)))
    val registry = CacheRegistry()
    manager.register(registry, DiskCaches())
    val service: WalkthroughService = manager
    manager.use {
        for (line in generateSequence(::readLine)) {
            val command = line.trim()
            if (command == "quit") break
            if (command.isEmpty()) continue
            val result = runCatching { runBlocking { run(service, registry, command) } }
            result.onSuccess { if (it !== Streamed) println(Json.mapper.writeValueAsString(it)) }
            result.onFailure { failure ->
                val error = (failure as? WalkthroughException)?.let { ErrorResponse(it.code, it.message) }
                    ?: ErrorResponse(if (failure is BadCommand || failure is JacksonException) "BAD_COMMAND" else "FAILED", failure.message ?: failure.toString())
                println(Json.mapper.writeValueAsString(mapOf("error" to error)))
            }
            System.out.flush()
        }
    }
}

/** What a walk returns: its events were printed as they came. */
private object Streamed

private class BadCommand(message: String) : Exception(message)

private suspend fun run(service: WalkthroughService, registry: CacheRegistry, command: String): Any? {
    val name = command.substringBefore(' ')
    val rest = command.substringAfter(' ', "").trim()
    val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
    fun word(i: Int) = words.getOrNull(i) ?: throw BadCommand("`$name` needs more arguments")
    // A lone id is the whole rest of the line, so a path may hold spaces.
    fun id() = rest.ifEmpty { word(0) }
    return when (name) {
        "structure" -> service.loadStructure(id())
        "walkthrough" -> {
            val request = Json.mapper.readValue(rest, WalkthroughRequest::class.java)
            service.runWalkthrough(request, { false }) { println(Json.mapper.writeValueAsString(it)) }
            Streamed
        }
        "evaluate" -> service.evaluateWalk(Json.mapper.readValue(rest, WalkEvalRequest::class.java))
        "inputs" -> service.listValues(id())
        "trace" -> service.traceValue(word(0), word(1))
        "activity" -> service.getActivityDiagram(id())
        "sequence" -> service.getSequenceDiagram(word(0), word(1).toIntOrNull() ?: throw BadCommand("DEPTH must be a number"))
        "flows" -> service.listFlows()
        "flow" -> {
            val force = words.drop(1).firstOrNull() == "--force"
            val question = words.drop(if (force) 2 else 1).joinToString(" ").ifEmpty { null }
            service.buildSequenceDiagram(word(0), question, force)
        }
        "caches" -> registry.counts()
        else -> throw BadCommand("Unknown command `$name`; commands: structure, walkthrough, evaluate, inputs, trace, activity, sequence, flows, flow, caches, quit")
    }
}
