/*
 * Maps Kotlin and Java standard-library call names to handlers that compute results from
 * interpreter values. Each `register` call binds one or more names to a handler. The handlers are
 * grouped into print and construction, string, collection, number and object tables. Every handler
 * reads its arguments, receiver, called name and evaluator from a `CallContext`. It returns a
 * `Value`, or returns null when the arguments do not fit. Errors go through `evaluator.raise` or
 * `ctx.throwError`, and neither returns normally. Names such as `toInt`, `get`, `take` and `drop`
 * are registered in several tables, with handlers that read different receiver accessors.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * The first four tables are passed positionally, so their order must match the parameter order of
 * `DispatchRegistry`. Only the object table is passed by name.
 */
object KotlinStdlibModule : DispatchRegistry(
    buildHandlers {
        registerPrintFunctions()
    },
    buildHandlers {
        registerStringFunctions()
    },
    buildHandlers {
        registerCollectionFunctions()
    },
    buildHandlers {
        registerNumberFunctions()
    },
    objHandlers = buildHandlers {
        registerObjectFunctions()
    },
)

// region Print & Construction & Assertions

private fun HandlerBuilder.registerPrintFunctions() {
    register("println", "print", "System.out.println") { printLine(it) }
    // Set, array and Java list constructors share this handler, so each one produces a plain `Arr`
    // of the arguments in call order.
    register("listOf", "mutableListOf", "arrayListOf", "arrayOf",
        "setOf", "mutableSetOf", "List.of", "Set.of", "Arrays.asList") { listOf(it) }
    register("emptyList", "emptySet") { emptyList(it) }
    register("mapOf", "mutableMapOf", "hashMapOf") { mapOf(it) }
    register("Map.of") { mapOfPairs(it) }
    register("require", "check", "assert") { assertCondition(it) }
    register("requireNotNull", "checkNotNull", "Objects.requireNonNull") { requireNotNull(it) }
    register("error") { throwError(it) }
    register("TODO") { notImplemented(it) }
    register("Objects.equals") { valuesEqual(it) }
    register("String.valueOf") { stringValueOf(it) }
    register("String.format") { formatString(it) }
    register("Integer.parseInt", "Long.parseLong") { parseInteger(it) }
    register("Double.parseDouble") { parseDouble(it) }
    register("abs") { absoluteValue(it) }
    register("minOf", "maxOf", "min", "max") { minMaxOf(it) }
}

// -- Print & Construction --

private fun printLine(ctx: CallContext): Value = Value.NothingValue

/**
 * `toMutableList` copies the arguments into a new list, so a later `add` or `remove` on the result
 * leaves `ctx.args` unchanged.
 */
private fun listOf(ctx: CallContext): Value = Value.Arr(ctx.args.toMutableList())

private fun emptyList(ctx: CallContext): Value = Value.Arr(mutableListOf())

/**
 * Only `Obj` arguments of type "Pair" are kept, and any other argument is skipped. Keys are the
 * formatted text of `first`. When two pairs format to the same key, `associate` keeps the later
 * pair. The `!!` throws if a Pair lacks `first` or `second`.
 */
private fun mapOf(ctx: CallContext): Value {
    val map = ctx.args
        .filterIsInstance<Value.Obj>()
        .filter { it.type == "Pair" }
        .associate { pair ->
            val key = formatValue(pair.fields["first"]!!)
            key to pair.fields["second"]!!
        }
    // A null type marks the result as a plain map object, and the object handlers `get`,
    // `containsKey` and `size` read its fields.
    return Value.Obj(null, map.toMutableMap())
}

/**
 * Arguments alternate key, value. `chunked(2)` groups them, and a trailing odd argument forms a
 * one-element chunk that the filter drops. For example, (k1, v1, k2) gives {k1: v1}.
 */
private fun mapOfPairs(ctx: CallContext): Value {
    val map = ctx.args.chunked(2)
        .filter { it.size == 2 }
        .associate { formatValue(it[0]) to it[1] }
    return Value.Obj(null, map.toMutableMap())
}

/**
 * A first argument that is not a `Bool` makes the handler return null. A true condition returns
 * `NothingValue`.
 */
private fun assertCondition(ctx: CallContext): Value? {
    val cond = ctx.firstArg
    if (cond !is Value.Bool) return null
    if (!cond.b) {
        val errType = when (ctx.name) {
            "require" -> "IllegalArgumentException"
            "check" -> "IllegalStateException"
            else -> "AssertionError"
        }
        // The optional second argument is the message. A `Bundle`, such as the lambda in
        // require(x) { "msg" }, is called with no arguments and its result is used. Any other
        // value is used as it is.
        val msg = ctx.getArg(1)?.let { m -> (m as? Value.Bundle)?.let { ctx.evaluator.callBundle(it, emptyList()) } ?: m } ?: Value.Str("Failed requirement.")
        // `raise` never returns normally. `throwError` below has a block body with no return, and
        // it only compiles because of this.
        ctx.evaluator.raise(Value.Obj(errType, linkedMapOf("message" to msg)), ctx.node)
    }
    return Value.NothingValue
}

/**
 * With no arguments, `firstArg` is null rather than `NullValue`, so the check is skipped and the
 * handler returns null.
 */
private fun requireNotNull(ctx: CallContext): Value? {
    if (ctx.firstArg == Value.NullValue) {
        // The `checkNotNull` test runs before the prefix test. "Objects.requireNonNull" maps to
        // `NullPointerException`, and `requireNotNull` falls through to
        // `IllegalArgumentException`.
        val errType = when {
            ctx.name == "checkNotNull" -> "IllegalStateException"
            ctx.name.startsWith("Objects") -> "NullPointerException"
            else -> "IllegalArgumentException"
        }
        val msg = ctx.getArg(1)?.let { m -> (m as? Value.Bundle)?.let { ctx.evaluator.callBundle(it, emptyList()) } ?: m } ?: Value.Str("Required value was null.")
        ctx.evaluator.raise(Value.Obj(errType, linkedMapOf("message" to msg)), ctx.node)
    }
    return ctx.firstArg
}

/**
 * A call with no argument raises the error with an empty-string message.
 */
private fun throwError(ctx: CallContext): Value {
    ctx.evaluator.raise(
        Value.Obj("IllegalStateException", linkedMapOf("message" to (ctx.firstArg ?: Value.Str("")))),
        ctx.node,
    )
}

private fun notImplemented(ctx: CallContext): Value {
    ctx.throwError("NotImplementedError", "An operation is not implemented.")
}

private fun valuesEqual(ctx: CallContext): Value? {
    // Any argument count other than two gives null.
    return if (ctx.args.size == 2) Value.Bool(ctx.evaluator.valuesEqual(ctx.args[0], ctx.args[1])) else null
}

private fun stringValueOf(ctx: CallContext): Value? =
    ctx.firstArg?.let { Value.Str(if (it == Value.NullValue) "null" else formatValue(it)) }

private fun formatString(ctx: CallContext): Value? =
    ctx.getStrArg()?.let { Value.Str(ValueFormatter.formatPrintf(it, ctx.args.drop(1))) }

private fun parseInteger(ctx: CallContext): Value? = ValueConverter.coerceValue(ctx, isInt = true)

private fun parseDouble(ctx: CallContext): Value? = ValueConverter.coerceValue(ctx, isInt = false)

private fun absoluteValue(ctx: CallContext): Value? =
    ctx.getNumArg()?.let { Value.Num(it.v.abs(), it.integral) }

private fun minMaxOf(ctx: CallContext): Value? {
    val numArgs = ctx.args.filterIsInstance<Value.Num>()
    // Every argument must be a `Num`. One non-number or an empty argument list gives null.
    if (numArgs.size != ctx.args.size || numArgs.isEmpty()) return null
    // The `startsWith` test covers both `min` and `minOf`. On ties the reduction keeps the earlier
    // value. Tracing minOf(3, 1, 2): 3 vs 1 keeps 1, then 1 vs 2 keeps 1.
    return if (ctx.name.startsWith("min")) numArgs.reduce { a, b -> if (a.v > b.v) b else a }
    else numArgs.reduce { a, b -> if (a.v < b.v) b else a }
}

// endregion

// region String Operations

private fun HandlerBuilder.registerStringFunctions() {
    // `toInt` and `toLong` both parse as Long and build the result with `fromLong`.
    register("toInt", "toLong") { parseLongOrThrow(it) }
    register("toIntOrNull", "toLongOrNull") { parseLongOrNull(it) }
    register("toDouble") { parseDoubleOrThrow(it) }
    register("toDoubleOrNull") { parseDoubleOrNull(it) }
    register("take") { takeChars(it) }
    register("drop") { dropChars(it) }
    register("get") { charAt(it) }
    register("equalsIgnoreCase") { equalsIgnoreCaseStr(it) }
}

private fun parseLongOrThrow(ctx: CallContext): Value {
    // The input is trimmed before parsing, but the error message quotes it untrimmed.
    val n = ctx.strReceiver.trim().toLongOrNull()
    if (n != null) return Value.factory.fromLong(n)
    ctx.throwError("NumberFormatException", "For input string: \"${ctx.strReceiver}\"")
}

private fun parseLongOrNull(ctx: CallContext): Value {
    val n = ctx.strReceiver.trim().toLongOrNull()
    // Unparsable text gives NullValue.
    return if (n != null) Value.factory.fromLong(n) else Value.NullValue
}

private fun parseDoubleOrThrow(ctx: CallContext): Value {
    // `toBigDecimalOrNull` accepts text such as "1.5" or "1e3". The exact decimal goes to
    // `fromDecimal`.
    val n = ctx.strReceiver.trim().toBigDecimalOrNull()
    if (n != null) return Value.factory.fromDecimal(n)
    ctx.throwError("NumberFormatException", "For input string: \"${ctx.strReceiver}\"")
}

private fun parseDoubleOrNull(ctx: CallContext): Value {
    val n = ctx.strReceiver.trim().toBigDecimalOrNull()
    return if (n != null) Value.factory.fromDecimal(n) else Value.NullValue
}

private fun takeChars(ctx: CallContext): Value? =
    ctx.getIntArg()?.let { Value.Str(ctx.strReceiver.take(it.coerceAtLeast(0))) }

private fun dropChars(ctx: CallContext): Value? =
    ctx.getIntArg()?.let { Value.Str(ctx.strReceiver.drop(it.coerceAtLeast(0))) }

private fun charAt(ctx: CallContext): Value? {
    val i = ctx.getIntArg() ?: return null
    // An index outside the string gives null rather than an exception.
    val c = ctx.strReceiver.getOrNull(i) ?: return null
    return Value.Str(c.toString())
}

private fun equalsIgnoreCaseStr(ctx: CallContext): Value? =
    ctx.getStrArg()?.let { Value.Bool(ctx.strReceiver.equals(it, ignoreCase = true)) }

// endregion

// region Collection Operations

private fun HandlerBuilder.registerCollectionFunctions() {
    register("first") { firstElement(it) }
    register("last") { lastElement(it) }
    register("firstOrNull") { firstElementOrNull(it) }
    register("lastOrNull") { lastElementOrNull(it) }
    register("get", "elementAt") { elementAt(it) }
    register("getOrNull") { elementAtOrNull(it) }
    register("add") { addElement(it) }
    register("remove") { removeElement(it) }
    register("removeLast") { removeLastElement(it) }
    register("max", "maxOrNull") { maxNumber(it) }
    register("min", "minOrNull") { minNumber(it) }
    register("distinct") { distinctElements(it) }
    register("take") { takeElements(it) }
    register("drop") { dropElements(it) }
    register("toList", "toMutableList", "toSet", "asList", "asSequence", "toTypedArray") { copyToList(it) }
}

private fun firstElement(ctx: CallContext): Value =
    ctx.arrReceiver.firstOrNull() ?: ctx.throwError("NoSuchElementException", "List is empty.")

private fun lastElement(ctx: CallContext): Value =
    ctx.arrReceiver.lastOrNull() ?: ctx.throwError("NoSuchElementException", "List is empty.")

private fun firstElementOrNull(ctx: CallContext): Value =
    ctx.arrReceiver.firstOrNull() ?: Value.NullValue

private fun lastElementOrNull(ctx: CallContext): Value =
    ctx.arrReceiver.lastOrNull() ?: Value.NullValue

private fun elementAt(ctx: CallContext): Value? {
    val i = ctx.getIntArg() ?: return null
    // The message follows the Java wording. Index 5 on a three-element list gives "Index 5 out of
    // bounds for length 3".
    return ctx.arrReceiver.getOrNull(i) ?: ctx.throwError("IndexOutOfBoundsException", "Index $i out of bounds for length ${ctx.arrReceiver.size}")
}

private fun elementAtOrNull(ctx: CallContext): Value? {
    val i = ctx.getIntArg() ?: return null
    return ctx.arrReceiver.getOrNull(i) ?: Value.NullValue
}

private fun addElement(ctx: CallContext): Value {
    // The value is appended to the receiver list in place. A missing argument appends nothing, and
    // the result is still unit.
    ctx.firstArg?.let { ctx.arrReceiver.add(it) }
    return Value.factory.unit()
}

private fun removeElement(ctx: CallContext): Value? =
    if (ctx.args.isNotEmpty()) Value.Bool(ctx.arrReceiver.remove(ctx.args[0])) else null

private fun removeLastElement(ctx: CallContext): Value =
    ctx.arrReceiver.removeLastOrNull() ?: ctx.throwError("NoSuchElementException", "List is empty.")

private fun maxNumber(ctx: CallContext): Value? {
    val nums = ctx.arrReceiver.filterIsInstance<Value.Num>()
    // This path needs an all-number, non-empty list. On ties the earlier element is kept.
    if (nums.size == ctx.arrReceiver.size && nums.isNotEmpty()) return nums.reduce { a, b -> if (a.v < b.v) b else a }
    // An empty list gives `NullValue` only for `maxOrNull`. Plain `max` on an empty list, or any
    // list with a non-number, gives null.
    return if (ctx.arrReceiver.isEmpty() && ctx.name == "maxOrNull") Value.NullValue else null
}

private fun minNumber(ctx: CallContext): Value? {
    val nums = ctx.arrReceiver.filterIsInstance<Value.Num>()
    if (nums.size == ctx.arrReceiver.size && nums.isNotEmpty()) return nums.reduce { a, b -> if (a.v > b.v) b else a }
    // An empty list gives `NullValue` only for `minOrNull`. Any other case that fails the check
    // above gives null.
    return if (ctx.arrReceiver.isEmpty() && ctx.name == "minOrNull") Value.NullValue else null
}

private fun distinctElements(ctx: CallContext): Value =
    Value.Arr(ctx.arrReceiver.distinct().toMutableList())

private fun takeElements(ctx: CallContext): Value? =
    ctx.getIntArg()?.let { Value.Arr(ctx.arrReceiver.take(it.coerceAtLeast(0)).toMutableList()) }

private fun dropElements(ctx: CallContext): Value? =
    ctx.getIntArg()?.let { Value.Arr(ctx.arrReceiver.drop(it.coerceAtLeast(0)).toMutableList()) }

private fun copyToList(ctx: CallContext): Value =
    Value.Arr(ctx.arrReceiver.toMutableList())

// endregion

// region Number Operations

private fun HandlerBuilder.registerNumberFunctions() {
    register("toInt", "toLong") { truncateToInt(it) }
    register("toDouble") { toDoubleNum(it) }
    register("coerceAtLeast") { coerceAtLeastNum(it) }
    register("coerceAtMost") { coerceAtMostNum(it) }
    register("coerceIn") { coerceInRange(it) }
}

private fun truncateToInt(ctx: CallContext): Value =
    Value.Num(ctx.numReceiver.v.setScale(0, java.math.RoundingMode.DOWN), true)

private fun toDoubleNum(ctx: CallContext): Value =
    Value.Num(ctx.numReceiver.v, false)

private fun coerceAtLeastNum(ctx: CallContext): Value? {
    val bound = ctx.getNumArg() ?: return null
    // When the receiver is below the bound, the bound's own `Num` is returned, with its own
    // integral flag.
    return if (ctx.numReceiver.v < bound.v) bound else ctx.numReceiver
}

private fun coerceAtMostNum(ctx: CallContext): Value? {
    val bound = ctx.getNumArg() ?: return null
    return if (ctx.numReceiver.v > bound.v) bound else ctx.numReceiver
}

private fun coerceInRange(ctx: CallContext): Value? {
    val min = ctx.getNumArg(0) ?: return null
    val max = ctx.getNumArg(1) ?: return null
    // The lower bound is tested first. With receiver 5, min 10 and max 3, the result is 10.
    return when {
        ctx.numReceiver.v < min.v -> min
        ctx.numReceiver.v > max.v -> max
        else -> ctx.numReceiver
    }
}

// endregion

// region Object Operations

private fun HandlerBuilder.registerObjectFunctions() {
    register("getMessage", "message") { getExceptionMessage(it) }
    register("get") { getField(it) }
    register("containsKey") { hasField(it) }
    register("size") { fieldCount(it) }
}

private fun getExceptionMessage(ctx: CallContext): Value? =
    ctx.objReceiver.fields["message"]

private fun getField(ctx: CallContext): Value? =
    ctx.firstArg?.let { ctx.objReceiver.fields[formatValue(it)] ?: Value.NullValue }

private fun hasField(ctx: CallContext): Value? =
    ctx.firstArg?.let { Value.Bool(ctx.objReceiver.fields.containsKey(formatValue(it))) }

private fun fieldCount(ctx: CallContext): Value =
    Value.factory.ofInt(ctx.objReceiver.fields.size)

// endregion
