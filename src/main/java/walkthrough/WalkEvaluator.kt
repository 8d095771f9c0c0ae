/*
 * Evaluates one function symbol from its parsed source, without running it, and reports the steps
 * taken and how the run ended. evaluate looks up the symbol's structure, maps its language to a
 * Dialect, and locates the function and its body in the file. It turns the request's inputs and
 * assumptions into values, seeds a mutable scope, and hands the body to an Interpreter through
 * runBody. Calls the interpreter reaches come back through callFunction, which resolves the callee
 * from the repository's call edges and runs runBody again one level deeper, up to MAX_CALL_DEPTH.
 * The scope map is shared and written by buildReceiverObjects, runBody and the interpreter in that
 * order.
 */
package walkthrough

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.EvalEnter
import com.altatix.client.response.EvalOutcome
import com.altatix.client.response.EvalSlot
import com.altatix.client.response.EvalStep
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.Language
import com.altatix.walkthrough.eval.CallResult
import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Entered
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.Value.Obj
import com.altatix.walkthrough.eval.Value.Unknown

/**
 * Holds only the repository, so each evaluate call builds its own scope and interpreter and
 * nothing carries over between requests.
 */
class WalkEvaluator(private val repository: CodeRepository) {

    /**
     * Returns null only when the repository has no structure for the symbol. An unsupported
     * language or a body that cannot be located still yields an evaluation with ok = false and an
     * explanatory note.
     */
    fun evaluate(request: WalkEvalRequest): WalkEvaluation? {
        val response = repository.structureOf(request.symbolId) ?: return null
        val dialect = dialectOf(response.language)
        if (dialect == null) {
            return WalkEvaluation(
                revision = request.revision,
                symbolId = request.symbolId,
                file = response.file,
                language = response.language,
                ok = false,
                evaluator = EVALUATOR,
                notes = listOf(
                    "The evaluator runs Kotlin, Java, TypeScript, JavaScript, Python, Go and Rust. " +
                        "For ${response.language}, ask the AI to simulate a run instead.",
                ),
            )
        }
        // buildContext gives null when the language id is unknown, the file cannot be read or
        // parsed, or no function node with a body spans the symbol's start line.
        val context = buildContext(response, dialect)
            ?: return WalkEvaluation(
                revision = request.revision,
                symbolId = request.symbolId,
                file = response.file,
                language = response.language,
                ok = false,
                evaluator = EVALUATOR,
                notes = listOf("The function's body could not be found in ${response.file}. Rescan if the file changed."),
            )

        // Each input value is source text parsed by SnippetEvaluator. Text that does not evaluate
        // is dropped without a note, and if two inputs share a trimmed name, toMap keeps the later
        // one.
        val inputs = request.inputs.mapNotNull { named ->
            SnippetEvaluator.evaluate(named.value, response.language, dialect)
                ?.let { value -> named.name.trim() to value }
        }.toMap()
        // Assumption names go through Interpreter.normalize rather than a plain trim, so their
        // keys can differ from input keys for the same written name.
        val assumptions = request.assumptions.mapNotNull { named ->
            SnippetEvaluator.evaluate(named.value, response.language, dialect)
                ?.let { value -> Interpreter.normalize(named.name) to value }
        }.toMap()

        // Slots are collected first because their dotted roots decide which missing parameters
        // start out as empty objects.
        val slots = collectSlots(context)
        val variables = buildReceiverObjects(context.paramNames, inputs)
        // A parameter read through a dotted path starts as an empty object when it was not given.
        (slots.map { it.path }.filter { it.contains('.') }.map { it.substringBefore('.') }
            .distinct())
            .forEach { root -> if (variables[root] is Unknown) variables[root] = Obj(null) }

        // The top-level function runs at depth 0. Each nested call adds one level, and
        // MAX_CALL_DEPTH is checked against that count.
        val result = runBody(context, variables, assumptions, 0)

        val outcome = result.outcome
        val stillNeeds = outcome.needs
        // The missing value is one the caller can supply: a slot or a parameter path.
        val needsAnInput = stillNeeds != null &&
            (slots.any { it.path == stillNeeds } || stillNeeds.substringBefore('.') in context.paramNames)
        // For example, needs "cart.items" with a parameter "cart" is askable even when no slot has
        // that exact path. Needs naming a local variable are not askable.
        val finalOutcome = outcome.copy(askable = needsAnInput)
        return WalkEvaluation(
            revision = request.revision,
            symbolId = request.symbolId,
            file = response.file,
            language = response.language,
            ok = true,
            evaluator = "$EVALUATOR (${dialect.name.lowercase()} subset)",
            slots = slots,
            steps = result.steps,
            outcome = finalOutcome,
            notes = listOfNotNull(
                "Evaluated locally from the code: a supported subset of the language, nothing executed.",
                if (assumptions.isNotEmpty()) {
                    "Uses ${assumptions.size} assumed value${if (assumptions.size == 1) "" else "s"}."
                } else {
                    // listOfNotNull drops this null, so the assumptions note appears only when at
                    // least one assumption evaluated. With 1 it reads "1 assumed value" and with 2
                    // "2 assumed values".
                    null
                },
            ),
        )
    }

    /**
     * Runs the function body, following the calls it reaches through [callFunction], and returns the
     * recorded steps plus how it ended.
     */
    private fun runBody(
        context: FunctionContext,
        variables: MutableMap<String, Value>,
        assumptions: Map<String, Value>,
        depth: Int,
    ): ExecResult {
        // Seed the scope and `this` with the enclosing class's field initializers before interpreting.
        val bodyBindings = collectBodyBindings(context)
        // putIfAbsent keeps what is already in scope. A parameter, or a dotted input set on
        // `this`, wins over a field initializer with the same name.
        if (bodyBindings.isNotEmpty()) {
            for ((path, value) in bodyBindings) variables.putIfAbsent(path, value)
            // Reuses a `this` object that is already present, either a receiver passed by
            // callFunction or one built from "this." inputs, and creates one only when none
            // exists.
            val receiver = (variables["this"] as? Obj) ?: Obj(null).also { variables["this"] = it }
            for ((path, value) in bodyBindings) receiver.fields.putIfAbsent(path, value)
        }
        // resolveCall passes the current depth unchanged. callFunction adds one when it runs the
        // callee.
        val interpreter = Interpreter(
            tree = context.tree,
            dialect = context.dialect,
            variables = variables,
            assumptions = assumptions,
            resolveCall = { line, name, receiver, args ->
                callFunction(context, line, name, receiver, args, assumptions, depth)
            },
        )
        // The interpreter ends early by throwing signals. Falling off the end of the body counts
        // as "ended", with the end line taken from the symbol's structure and Value.None as the
        // return value.
        return try {
            interpreter.run(context.bodyNode)
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(
                    kind = "ended",
                    endLine = context.response.endLine,
                ),
                returnValue = Value.None,
            )
        } catch (ret: ReturnSignal) {
            // The end line is the line of the last recorded step, or null when no step was
            // recorded.
            val value = ret.value
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(
                    kind = "returned",
                    value = format(value, 200),
                    endLine = interpreter.records.lastOrNull()?.line,
                ),
                returnValue = value,
            )
        } catch (valueThrow: ThrowValue) {
            // Only a throw sets thrownValue, which callFunction checks before the return value.
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(
                    kind = "threw",
                    value = format(valueThrow.value, 200),
                    endLine = valueThrow.line,
                ),
                thrownValue = valueThrow.value,
            )
        } catch (abort: ParseAbort) {
            // A stopped run has neither a return value nor a thrown value. Its needs feeds the
            // askable check in evaluate, and in a callee it feeds the Unknown that callFunction
            // returns.
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(
                    kind = "stopped",
                    endLine = abort.line,
                    why = abort.reason,
                    needs = abort.needs,
                ),
            )
        } catch (@Suppress("UNUSED_PARAMETER") breakSignal: BreakSignal) {
            // A break or continue that escapes the body stops the run with no end line.
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(kind = "stopped", why = "`break` outside a loop."),
            )
        } catch (@Suppress("UNUSED_PARAMETER") continueSignal: ContinueSignal) {
            ExecResult(
                steps = interpreter.toEvalSteps(),
                outcome = EvalOutcome(kind = "stopped", why = "`continue` outside a loop."),
            )
        }
    }

    /**
     * Converts each interpreter record into an EvalStep in record order. The nested enter block is
     * present only for records that stepped into a call.
     */
    private fun Interpreter.toEvalSteps(): List<EvalStep> = records.map { ran ->
        EvalStep(
            ran.line,
            ran.endLine,
            ran.kind,
            ran.text,
            ran.status,
            ran.values.map { (name, value) -> NamedValue(name, value) },
            ran.note,
            ran.enter?.let { entered ->
                EvalEnter(
                    entered.symbolId,
                    entered.label,
                    entered.inputs.map { (name, value) -> NamedValue(name, value) },
                    entered.result,
                )
            },
        )
    }

    /**
     * Evaluates the field initializers of the class that encloses the function, so reads of those
     * fields resolve. Each initializer is evaluated on its own; anything that cannot be evaluated
     * or stays unknown is skipped.
     */
    private fun collectBodyBindings(context: FunctionContext): Map<String, Value> {
        val tree = context.tree
        // The nearest enclosing class-like ancestor of the function node is used. A top-level
        // function has none, so there are no bindings.
        val classNode = context.scopeNode.ancestors()
            .firstOrNull { it.type in CLASS_NODE_TYPES } ?: return emptyMap()
        val fieldBlock = classNode.childByField("body")
            ?: classNode.firstChildOfType("class_body", "block", "declaration_list") ?: return emptyMap()
        // name → initializer node, in source order.
        val rawBindings = mutableListOf<Pair<String, SyntaxNode>>()
        for (child in fieldBlock.children) {
            when (child.type) {
                "expression_statement" -> {
                    // A Python class attribute is an assignment inside an expression_statement; any
                    // other statement is skipped.
                    val assignment = child.firstNamedChild()?.takeIf { it.type == "assignment" } ?: continue
                    val left = assignment.childByField("left") ?: continue
                    val right = assignment.childByField("right") ?: continue
                    rawBindings.add(tree.text(left).trim() to right)
                }
                "property_declaration" -> {
                    // A property with no variable_declaration, or with no named child after it
                    // outside NON_STATEMENT_KINDS, has no initializer and is skipped.
                    val varDecl = child.firstChildOfType("variable_declaration") ?: continue
                    val initIndex = child.children.indexOf(varDecl)
                    val initializer = child.children.drop(initIndex + 1)
                        .firstOrNull { it.type !in Interpreter.NON_STATEMENT_KINDS && !it.isAnonymous }
                        ?: continue
                    // The name is taken from the first child of the variable declaration, not from
                    // the whole declaration text.
                    rawBindings.add(tree.text(varDecl.children.first()).trim() to initializer)
                }
                "field_declaration" -> {
                    // One field declaration can declare several variables, and each declarator
                    // with a value becomes its own binding. For example, `int a = 1, b;` yields
                    // only a.
                    for (declarator in child.children) {
                        if (declarator.type != "variable_declarator") continue
                        val value = declarator.childByField("value") ?: continue
                        val name = declarator.childByField("name") ?: continue
                        rawBindings.add(tree.text(name).trim() to value)
                    }
                }
                "public_field_definition", "field_definition" -> {
                    // Covers class field definitions that carry both a name and a value. Fields
                    // without an initializer are skipped.
                    val value = child.childByField("value") ?: continue
                    val name = child.childByField("name") ?: continue
                    rawBindings.add(tree.text(name).trim() to value)
                }
            }
        }
        // Evaluate against an empty scope, without following calls.
        val scratch = Interpreter(tree, context.dialect, LinkedHashMap(), emptyMap()) { _, _, _, _ -> null }
        val resolved = mutableListOf<Pair<String, Value>>()
        for ((path, node) in rawBindings) {
            // runCatching swallows any exception from evaluation, including interpreter signals,
            // so a failing initializer only loses its own binding.
            val value = runCatching { scratch.evaluate(node) }.getOrNull() ?: continue
            // Unknown values are dropped so they do not later block, through putIfAbsent, a value
            // that could be resolved.
            if (value is Unknown || path.isBlank()) continue
            resolved.add(path to value)
        }
        // If a name appears twice, toMap keeps the later initializer.
        return resolved.toMap()
    }

    /**
     * Runs another function found by following the walk graph's `call` edges. Returns null when the
     * call cannot be uniquely resolved or the call depth limit is reached. The reached function is
     * read from its own file.
     */
    private fun callFunction(
        context: FunctionContext,
        line: Int,
        name: String,
        receiver: Value?,
        args: List<Value>,
        outer: Map<String, Value>,
        depth: Int,
    ): CallResult? {
        // The depth is checked before any lookup. Starting from depth 0, three nested callees can
        // run, and a fourth call returns null.
        if (depth >= MAX_CALL_DEPTH) return null
        // A callee matches when its edge leaves this function on the call's line and its label
        // before "(" equals the called name. For example, the label "total(cart)" matches the name
        // "total".
        val edges = repository.edgesOf(context.response.symbolId, outgoing = true)
        // With no match, or with several distinct nodes matching, singleOrNull gives null and the
        // call stays unresolved.
        val target = edges
            .filter { it.type == "call" && it.line == line }
            .mapNotNull { repository.nodeById(it.to) }
            .filter { node -> node.label.substringBefore('(') == name }
            .distinctBy { it.id }
            .singleOrNull() ?: return null
        val response = repository.structureOf(target.id) ?: return null
        val dialect = dialectOf(response.language) ?: return null
        val calleeContext = buildContext(response, dialect) ?: return null

        // The callee gets a fresh scope, with arguments bound by position to its declared
        // parameters. With parameters (a, b) and arguments [1], b becomes Unknown, and extra
        // arguments are ignored.
        val variables = mutableMapOf<String, Value>()
        for ((index, param) in calleeContext.paramNames.withIndex()) {
            variables[param] = args.getOrNull(index) ?: Unknown("`$param` was not passed", param)
        }
        // Only an object receiver becomes `this`. runBody then adds the callee class's field
        // initializers to it only where the field is still absent.
        if (receiver is Obj) variables["this"] = receiver

        // The caller's assumptions pass through unchanged, so they apply at every call depth.
        val result = runBody(calleeContext, variables, outer, depth + 1)
        val symbol = "${target.owner}.${target.label}"
        // The shown inputs follow the callee's parameter order, and a missing argument is shown as
        // an empty string.
        val argPairs = calleeContext.paramNames.mapIndexed { index, param ->
            param to (args.getOrNull(index)?.let { format(it, 200) } ?: "")
        }
        // The displayed result is the formatted return or thrown value, or the outcome kind when
        // there is no value.
        val entered = Entered(
            symbolId = target.id,
            label = symbol,
            inputs = argPairs,
            result = result.outcome.value ?: result.outcome.kind,
        )
        val thrown = result.thrownValue
        // A throw takes precedence. A body that simply ended returns Value.None, which is
        // non-null, and so counts as a normal return. Only a stopped callee becomes an Unknown
        // that carries the reason and the callee's needs.
        return when {
            thrown != null -> CallResult(value = Value.None, entered = entered, thrown = thrown)
            result.returnValue != null -> CallResult(value = result.returnValue, entered = entered)
            else -> CallResult(
                value = Unknown(
                    "`$symbol` could not be finished: ${result.outcome.why ?: "it stopped"}",
                    result.outcome.needs,
                ),
                entered = entered,
            )
        }
    }

    /**
     * returnValue is set for "ended" and "returned", thrownValue only for "threw", and both stay
     * null for "stopped".
     */
    private class ExecResult(
        val steps: List<EvalStep>,
        val outcome: EvalOutcome,
        val returnValue: Value? = null,
        val thrownValue: Value? = null,
    )

    /**
     * scopeNode is the whole function node, used to find the enclosing class. bodyNode is what
     * gets interpreted. paramNames comes from the symbol's structure, not from the tree.
     */
    class FunctionContext(
        val response: WalkStructureResponse,
        val dialect: Dialect,
        val tree: ParseResult,
        val scopeNode: SyntaxNode,
        val bodyNode: SyntaxNode,
        val paramNames: List<String>,
    )

    class FunctionSite(
        val response: WalkStructureResponse,
        val tree: ParseResult,
        val functionNode: SyntaxNode,
        val bodyNode: SyntaxNode,
    )

    /** Finds the innermost function in [response]'s file that spans its start line. */
    fun findFunctionSite(response: WalkStructureResponse): FunctionSite? {
        /**
         * Read or parse failures are caught and give null, like an unknown language id.
         */
        val language = Language.fromId(response.language) ?: return null
        val source = runCatching { repository.readFile(response.file).toString(Charsets.UTF_8) }.getOrNull()
            ?: return null
        val tree = runCatching { Parser.parse(language.id, source) }.getOrNull() ?: return null
        val functionNode = tree.root().descendants()
            .filter { node -> isFunctionNode(language, node) && spansLine(response, node) }
            .minByOrNull { node -> node.endLine - node.startLine }
            ?: return null
        /**
         * The body field is tried first, then the named body node types.
         */
        val bodyNode = functionNode.childByField("body")
            ?: functionNode.firstChildOfType("function_body", "block", "statement_block", "constructor_body")
            ?: return null
        return FunctionSite(response, tree, functionNode, bodyNode)
    }

    /**
     * A node counts as a function if either the language's own function types or the fixed set
     * below list its type.
     */
    private fun isFunctionNode(language: Language, node: SyntaxNode): Boolean =
        node.type in language.functions || node.type in FUNCTION_NODE_TYPES

    private fun spansLine(response: WalkStructureResponse, node: SyntaxNode): Boolean {
        val target = response.startLine
        // Both ends are inclusive, so a function whose first or last line is the start line still
        // matches.
        return node.startLine <= target && node.endLine >= target
    }

    /**
     * paramNames keeps the order of the declared parameters, which callFunction relies on for
     * positional arguments.
     */
    fun buildContext(response: WalkStructureResponse, dialect: Dialect): FunctionContext? {
        val site = findFunctionSite(response) ?: return null
        return FunctionContext(
            response = response,
            dialect = dialect,
            tree = site.tree,
            scopeNode = site.functionNode,
            bodyNode = site.bodyNode,
            paramNames = response.parameters.map { it.name },
        )
    }

    /**
     * Builds the starting scope from the inputs: each parameter takes its input or an Unknown, and
     * '.'-keyed inputs under a parameter or `this` are set as fields of nested objects.
     */
    private fun buildReceiverObjects(
        paramNames: List<String>,
        inputs: Map<String, Value>,
    ): MutableMap<String, Value> {
        val variables = mutableMapOf<String, Value>()
        for (name in paramNames) {
            // A parameter without an input starts as Unknown, named with the parameter so it can
            // be reported as needed.
            variables[name] = inputs[name] ?: Unknown("`$name` is not set", name)
        }
        // Apply '.'-keyed inputs in sorted order so they merge the same way on every run.
        for (key in inputs.keys.filter { it.contains('.') }.sorted()) {
            val parts = key.split('.')
            // Dotted keys rooted at anything other than a parameter or `this` are ignored.
            if (parts.first() !in paramNames && parts.first() != "this") continue
            // A root that already holds a non-object value is replaced. For example, inputs cart =
            // 5 and cart.items = 2 leave cart as an object whose items is 2.
            var current = (variables[parts.first()] as? Obj) ?: Obj(null).also { variables[parts.first()] = it }
            // Only the segments between the root and the last segment become nested objects.
            // "cart.owner.name" creates cart.owner and then sets name on it.
            for (middle in parts.subList(1, parts.size - 1)) {
                current = (current.fields[middle] as? Obj) ?: Obj(null).also { current.fields[middle] = it }
            }
            // getValue cannot fail here because the key comes from inputs' own keys.
            current.fields[parts.last()] = inputs.getValue(key)
        }
        return variables
    }

    /**
     * Finds the parameter paths the body reads, such as `cart.items`, with the line of their first
     * read. Parameters that are never read are listed at the function's start line.
     */
    private fun collectSlots(context: FunctionContext): List<EvalSlot> {
        val tree = context.tree
        val paramNames = context.paramNames.toSet()
        val paramTypes = context.response.parameters.associate { it.name to it.type }

        val first = mutableMapOf<String, Int>() // path → first line read
        for (node in context.bodyNode.descendants()) {
            when {
                // Takes only the outermost node of a member-access chain, that is, one that is not
                // the leading child of another member access. So `a.b.c` gives one path rather
                // than also `a.b`.
                node.type in MEMBER_ACCESS_TYPES && node.parent?.let { it.type in MEMBER_ACCESS_TYPES && it.children.firstOrNull() === node } != true -> {
                    // Safe-call and non-null markers and spaces are stripped. For example,
                    // `cart?.items!!` becomes "cart.items".
                    var text = Interpreter.normalize(tree.text(node)).replace("?.", ".").replace("!!", "").replace(" ", "")
                    // A called member names a method, not a field, so its last segment is dropped.
                    val isCallee =
                        (node.parent?.type == "call_expression" && node.parent!!.children.firstOrNull() === node) ||
                            (node.parent?.type in setOf("call", "call_expression") && node.parent!!.childByField("function") === node)
                    // For example, `cart.total()` yields the path "cart". substringBeforeLast
                    // leaves a text without a dot unchanged.
                    if (isCallee) text = text.substringBeforeLast('.', text)
                    else if (node.parent?.type == "method_invocation") text = text.substringBeforeLast('.', text)
                    val root = text.substringBefore('.')
                    // Paths containing anything besides word characters and dots, such as indexing
                    // or calls, are not recorded.
                    if (root in paramNames && text.matches(Regex("[\\w.]+"))) first.putIfAbsent(text, node.startLine)
                }
                // A parameter read bare, outside any member access, is recorded under its own
                // name.
                node.type in setOf("simple_identifier", "identifier") && tree.text(node) in paramNames &&
                    node.parent?.let { it.type in MEMBER_ACCESS_TYPES } != true -> {
                    first.putIfAbsent(tree.text(node), node.startLine)
                }

                // A method call's receiver object is recorded as well. For example, the receiver
                // `order` in `order.lines()` gives "order".
                node.type == "method_invocation" -> {
                    node.childByField("object")?.let { receiver ->
                        val text = Interpreter.normalize(tree.text(receiver))
                        if (text.substringBefore('.') in paramNames && text.matches(Regex("[\\w.]+"))) {
                            first.putIfAbsent(text, receiver.startLine)
                        }
                    }
                }
            }
        }
        // Keep only the deepest paths: a path with a longer path under it is dropped.
        val deepest = first.filterKeys { path ->
            first.keys.none { other -> other != path && other.startsWith("$path.") }
        }
        // Unread parameters get the function's start line, so the caller can still be asked for
        // them.
        val unreadParams = context.paramNames.filter { param ->
            first.keys.none { it == param || it.startsWith("$param.") }
        }.associateWith { context.response.startLine }
        return (deepest + unreadParams).map { (path, line) ->
            // Only a bare parameter has a declared type.
            val type = if (path.contains('.')) "" else paramTypes[path] ?: ""
            EvalSlot(path = path, type = type, line = line)
        }
    }

    companion object {
        /** How deep the evaluator follows calls into other functions before giving up. */
        private const val MAX_CALL_DEPTH = 3
        private const val EVALUATOR = "ems-eval/1"

        /**
         * TypeScript, TSX and JavaScript all share the JS dialect. Any language not listed returns
         * null, which evaluate reports as unsupported.
         */
        fun dialectOf(language: String): Dialect? = when (language) {
            "kotlin" -> Dialect.KOTLIN
            "java" -> Dialect.JAVA
            "typescript", "tsx", "javascript" -> Dialect.JS
            "python" -> Dialect.PYTHON
            "go" -> Dialect.GO
            "rust" -> Dialect.RUST
            else -> null
        }

        private val FUNCTION_NODE_TYPES = setOf(
            "function_declaration", "method_declaration", "method_definition", "function_definition",
            "constructor_declaration", "secondary_constructor", "arrow_function", "function_expression",
            "function_item", "func_literal", "closure_expression",
        )
        /**
         * Interfaces, enums and companion objects count as classes here, so their field
         * initializers are also bound.
         */
        private val CLASS_NODE_TYPES = setOf(
            "class_declaration", "object_declaration", "class_definition", "class",
            "interface_declaration", "enum_declaration", "companion_object",
        )
        /** Node types treated as a member read. */
        val MEMBER_ACCESS_TYPES: Set<String> = setOf(
            "navigation_expression", "field_access", "member_expression", "attribute",
        )
    }
}
