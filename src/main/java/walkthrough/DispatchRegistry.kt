package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * Dispatches method calls to handler maps chosen by the kind of receiver,
 * falling back to [fallback] when no handler matches.
 */
open class DispatchRegistry(
    private val nullHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val strHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val arrHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val numHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val boolHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val objHandlers: Map<String, ValueInvoker> = emptyMap(),
    private val unitHandlers: Map<String, ValueInvoker> = emptyMap(),
) {
    // The languages' registries name their maps by what they hold; each lands in the slot of its
    // receiver kind (a dict, an error, Some/Ok/Err are objects; Rust's None is NullValue).
    constructor(globals: Map<String, ValueInvoker>, strings: Map<String, ValueInvoker>, lists: Map<String, ValueInvoker>, dicts: Map<String, ValueInvoker>) :
        this(globals, strings, lists, objHandlers = dicts)
    constructor(pureFunctions: Map<String, ValueInvoker>, errorMethods: Map<String, ValueInvoker>) :
        this(pureFunctions, objHandlers = errorMethods)
    constructor(constructors: Map<String, ValueInvoker>, string: Map<String, ValueInvoker>, array: Map<String, ValueInvoker>, num: Map<String, ValueInvoker>, option: Map<String, ValueInvoker>, none: Map<String, ValueInvoker>) :
        this(constructors, string, array, num, objHandlers = option, unitHandlers = none)

    /** Fallback registry consulted when no handler matches. Base returns [StandardFunctions]. */
    protected open fun fallback(): DispatchRegistry? = StandardFunctions

    fun invoke(
        evaluator: Interpreter,
        receiver: Value?,
        name: String,
        args: List<Value>,
        node: SyntaxNode,
    ): Value? {
        val ctx = CallContext(evaluator, receiver, name, args, node)
        // An array receiver with a Bundle argument goes to the collection evaluator before any
        // handler map.
        if (receiver is Value.Arr) {
            // Only the first Bundle is the body, and it is removed by identity, so other Bundle
            // instances stay in the arguments.
            val bodyIdx = args.indexOfFirst { it is Value.Bundle }
            if (bodyIdx >= 0) {
                val body = args[bodyIdx] as Value.Bundle

                // A null result means the collection evaluator declined, so the call continues to
                // normal dispatch.
                CollectionCallEvaluator.evaluate(ctx, receiver.items, body, args.filter { it !== body })?.let { return it }
            }
        }

        return dispatch(ctx)
    }

    private fun dispatch(c: CallContext): Value? {
        val local = when (c.receiver) {
            // A missing receiver (Kotlin null) and Value.NullValue select different maps.
            null -> nullHandlers
            is Value.Str -> strHandlers
            is Value.Arr -> arrHandlers
            is Value.Num -> numHandlers
            is Value.Bool -> boolHandlers
            is Value.Obj -> objHandlers
            Value.NullValue -> unitHandlers
            else -> emptyMap()
        }[c.name]?.call(c)
        // A handler that returns null counts as no match, so the fallback is still consulted.
        if (local != null) {
            return local
        }

        return fallback()?.dispatch(c)
    }
}
