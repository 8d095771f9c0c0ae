/*
 * Evaluates a subset of Python builtins and str, list and dict methods over the evaluator's Value
 * model, returning null whenever a handler cannot produce a result for the arguments given. Each
 * register function fills one HandlerBuilder table keyed by method name, and PyBuiltins passes the
 * four tables to DispatchRegistry. Names registered together share one handler, which branches on
 * ctx.name. Handlers read receivers and arguments through CallContext and raise Python exceptions
 * via ctx.throwError. The list methods append and pop change the receiver's item list in place.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

/**
 * Python builtin functions / methods.
 *
 * One handler table each for builtin functions, string methods, list methods and dict methods.
 */
internal object PyBuiltins : DispatchRegistry(
    globals = HandlerMaps.build(::registerBuiltins),
    strings = HandlerMaps.build(::registerStrings),
    lists = HandlerMaps.build(::registerLists),
    dicts = HandlerMaps.build(::registerDicts),
)

// ── Builtin functions ───────────────────────────────────────────────────────

private fun printValue(ctx: CallContext): Value = Value.NothingValue

/**
 * A string counts its Kotlin chars (UTF-16 units), an array its items and an object its fields;
 * any other argument yields null.
 */
private fun length(ctx: CallContext): Value? = when (val value = ctx.firstArg) {
    is Value.Str -> Value.fromLong(value.s.length.toLong())
    is Value.Arr -> Value.fromLong(value.items.size.toLong())
    is Value.Obj -> Value.fromLong(value.fields.size.toLong())
    else -> null
}

/**
 * A missing argument gives null through the safe call; NullValue prints as Python's "None" instead
 * of the formatter's text.
 */
private fun toStr(ctx: CallContext): Value? = ctx.firstArg?.let { value ->
    Value.Str(if (value == Value.NullValue) "None" else ValueFormatter.formatValue(value))
}

/**
 * int truncates toward zero (3.7 → 3, -3.7 → -3) and marks the result integral, while float keeps
 * the digits and clears that flag; strings are trimmed before parsing, so int(" 42 ") gives 42,
 * and unparsable text raises ValueError.
 */
private fun toNumber(ctx: CallContext): Value? = when (val value = ctx.firstArg) {
    is Value.Num -> if (ctx.name == "int") Value.Num(value.v.setScale(0, RoundingMode.DOWN), true) else Value.Num(value.v, false)
    is Value.Str -> (value.s.trim().toBigDecimalOrNull()?.let { decimal -> if (ctx.name == "int") Value.Num(decimal.setScale(0, RoundingMode.DOWN), true) else Value.fromDecimal(decimal) }
        ?: ctx.throwError("ValueError", "invalid literal for ${ctx.name}(): '${value.s}'"))
    else -> null
}

/**
 * Stays null when isTruthy cannot decide the value.
 */
private fun toBool(ctx: CallContext): Value? = ctx.firstArg?.let { value ->
    ctx.evaluator.isTruthy(value)?.let(Value::Bool)
}

/**
 * With no argument the result is an empty list; arrays are copied, so later appends to the result
 * leave the source untouched.
 */
private fun toList(ctx: CallContext): Value? = when (val value = ctx.firstArg) {
    null -> Value.Arr(mutableListOf())
    is Value.Arr -> Value.Arr(value.items.toMutableList())
    is Value.Str -> Value.Arr(mutableListOf<Value>().also { chars ->
        for (index in value.s.indices) {
            // One single-character string per Kotlin char.
            chars += Value.Str(value.s[index].toString())
        }
    })
    is Value.Obj -> Value.Arr(mutableListOf<Value>().also { keys ->
        for (key in value.fields.keys) {
            // A dict converts to its keys only.
            keys += Value.Str(key)
        }
    })
    else -> null
}

private fun newDict(ctx: CallContext): Value = Value.Obj(null)

private fun absolute(ctx: CallContext): Value? = ctx.numArg()?.let { number ->
    Value.Num(number.v.abs(), number.integral)
}

/**
 * Accepts either one array or several arguments; every candidate must be a Num, otherwise null. On
 * ties both reductions keep the earlier element, so max(2, 5, 5) returns the first 5.
 */
private fun minOrMax(ctx: CallContext): Value? {
    val first = ctx.firstArg
    val candidates = if (ctx.args.size == 1 && first is Value.Arr) first.items else ctx.args
    val numerics = candidates.filterIsInstance<Value.Num>()
    // Comparing against the unfiltered count rejects mixed inputs such as min(1, "a"), which would
    // otherwise silently ignore the string.
    return if (numerics.isEmpty() || numerics.size != candidates.size) null else
        if (ctx.name == "min") numerics.reduce { left, right -> if (left.v > right.v) right else left } else numerics.reduce { left, right -> if (left.v < right.v) right else left }
}

/**
 * HALF_EVEN rounding matches Python: round(2.5) → 2 and round(3.5) → 4.
 */
private fun roundValue(ctx: CallContext): Value? = ctx.numArg()?.let { number ->
    val places = ctx.getIntArg(1) ?: 0
    // Integral only when no places argument was given, so round(1.25, 1) → 1.2 stays a float.
    Value.Num(number.v.setScale(places, RoundingMode.HALF_EVEN), ctx.getIntArg(1) == null)
}

private fun sumValues(ctx: CallContext): Value? {
    val array = ctx.firstArg as? Value.Arr ?: return null
    // Any non-number item makes the whole sum null.
    val numerics = if (array.items.all { it is Value.Num }) array.items else null
    return numerics?.fold(BigDecimal.ZERO) { acc, value -> acc.add((value as Value.Num).v) }?.let {
        // The result is integral only if every item is; sum([1, 2.5]) → 3.5 as a float, and an
        // empty list gives integral 0.
        Value.Num(it, numerics.all { item -> (item as Value.Num).integral })
    }
}

private fun anyOrAll(ctx: CallContext): Value? {
    val array = ctx.firstArg as? Value.Arr ?: return null
    // The non-local return from the inline map makes the whole call null as soon as one item's
    // truthiness is unknown.
    val truthy = array.items.map { ctx.evaluator.isTruthy(it) ?: return null }
    // On an empty list any gives false and all gives true.
    return Value.Bool(if (ctx.name == "any") truthy.any { it } else truthy.all { it })
}

private fun sortedList(ctx: CallContext): Value? {
    val array = ctx.firstArg as? Value.Arr ?: return null
    // Delegates to the list method "sorted", with the array as receiver and no arguments.
    return StandardFunctions.invoke(ctx.evaluator, array, "sorted", emptyList(), ctx.node)
}

private fun rangeList(ctx: CallContext): Value? {
    // Every argument must be a Num; BigDecimal.toInt drops any fractional part.
    val ints = ctx.args.map { (it as? Value.Num)?.v?.toInt() ?: return null }
    val (start, stop, step) = when (ints.size) {
        1 -> Triple(0, ints[0], 1)
        2 -> Triple(ints[0], ints[1], 1)
        3 -> Triple(ints[0], ints[1], ints[2])
        else -> return null
    }
    // A zero step returns null instead of a list.
    if (step == 0) return null
    // One element past the limit tells that the range is too long.
    val result = generateSequence(start) { it + step }.takeWhile { if (step > 0) it < stop else it > stop }.take(1_001).toList()
    // range(0, 2000) collects 1001 elements and becomes Unknown; range(10, 0, -3) gives [10, 7, 4,
    // 1].
    return if (result.size > 1_000) Value.Unknown("`range(…)` is too long to evaluate", null) else Value.Arr(result.map { Value.fromLong(it.toLong()) }.toMutableList())
}

private fun mapOrFilter(ctx: CallContext): Value? {
    // The iterable is the second argument; a new CallContext makes it the receiver, with the first
    // argument as the only argument, before handing the items to CollectionCallEvaluator.
    val array = ctx.getArg(1) as? Value.Arr ?: return null
    val callable = ctx.bodyArg(0) ?: return null
    return CollectionCallEvaluator.evaluate(
        CallContext(ctx.evaluator, array, ctx.name, listOf(callable), ctx.node),
        array.items,
        callable,
        emptyList(),
    )
}

/**
 * floor(-1.5) → -2 and ceil(-1.5) → -1, both marked integral.
 */
private fun floor(ctx: CallContext): Value? = ctx.numArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.FLOOR), true) }
private fun ceil(ctx: CallContext): Value? = ctx.numArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.CEILING), true) }
/**
 * The root is computed to DECIMAL64 precision, 16 significant digits; a negative number raises
 * Python's ValueError.
 */
private fun sqrt(ctx: CallContext): Value? = ctx.numArg()?.let {
    if (it.v.signum() < 0) ctx.fail("ValueError", "math domain error")
    Value.fromDecimal(it.v.sqrt(MathContext.DECIMAL64))
}

private fun isInstanceOrType(ctx: CallContext): Value? = null

/**
 * Paired names share one handler that branches on ctx.name; the math functions are keyed by their
 * dotted names.
 */
private fun registerBuiltins(builder: HandlerBuilder) {
    builder.register("print") { printValue(it) }
    builder.register("len") { length(it) }
    builder.register("str") { toStr(it) }
    builder.register("int", "float") { toNumber(it) }
    builder.register("bool") { toBool(it) }
    builder.register("list", "tuple") { toList(it) }
    builder.register("dict") { newDict(it) }
    builder.register("abs") { absolute(it) }
    builder.register("min", "max") { minOrMax(it) }
    builder.register("round") { roundValue(it) }
    builder.register("sum") { sumValues(it) }
    builder.register("any", "all") { anyOrAll(it) }
    builder.register("sorted") { sortedList(it) }
    builder.register("range") { rangeList(it) }
    builder.register("map", "filter") { mapOrFilter(it) }
    builder.register("math.floor") { floor(it) }
    builder.register("math.ceil") { ceil(it) }
    builder.register("math.sqrt") { sqrt(it) }
    builder.register("isinstance", "type") { isInstanceOrType(it) }
}

// ── String methods ──────────────────────────────────────────────────────────

private fun stripText(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trim())

/**
 * Each of the three strip handlers looks only at the receiver, trimming by Kotlin's whitespace
 * test.
 */
private fun lstripText(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trimStart())

private fun rstripText(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trimEnd())

/**
 * Locale.ROOT keeps case mapping independent of the JVM default locale, such as the Turkish dotted
 * i.
 */
private fun upperText(ctx: CallContext): Value = Value.Str(ctx.strReceiver.uppercase(Locale.ROOT))

private fun lowerText(ctx: CallContext): Value = Value.Str(ctx.strReceiver.lowercase(Locale.ROOT))

private fun startsWithText(ctx: CallContext): Value? = ctx.strArg()?.let { prefix ->
    Value.Bool(ctx.strReceiver.startsWith(prefix))
}

private fun endsWithText(ctx: CallContext): Value? = ctx.strArg()?.let { suffix ->
    Value.Bool(ctx.strReceiver.endsWith(suffix))
}

/**
 * Returns -1 when the needle is absent, as Python's find does.
 */
private fun findText(ctx: CallContext): Value? = ctx.strArg()?.let { needle ->
    Value.fromLong(ctx.strReceiver.indexOf(needle).toLong())
}

/**
 * The empty string is false; Char.isDigit also accepts non-ASCII Unicode digits.
 */
private fun isDigitText(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isNotEmpty() && ctx.strReceiver.all { it.isDigit() })

private fun itemText(value: Value): CharSequence = ValueFormatter.formatValue(value)

/**
 * The receiver is the separator, and each item is formatted with ValueFormatter, so numbers join
 * as text.
 */
private fun joinText(ctx: CallContext): Value? = (ctx.firstArg as? Value.Arr)?.let { array ->
    Value.Str(array.items.joinToString(ctx.strReceiver) { itemText(it) })
}

private fun splitText(ctx: CallContext): Value {
    val separator = ctx.strArg()
    // An explicit separator keeps empty parts: "a,,b".split(",") gives ["a", "", "b"].
    val parts = separator?.let { ctx.strReceiver.split(it) }

        // Python's bare `split()` splits on whitespace runs and drops the
        // empty edge strings that a single-char split would leave behind.
        ?: ctx.strReceiver.trim().split(WHITESPACE).filter { it.isNotEmpty() }
    // The explicit type argument makes the list hold Value rather than Value.Str.
    return Value.Arr(parts.map<String, Value>(Value::Str).toMutableList())
}

private val WHITESPACE = Regex("\\s+")

private fun registerStrings(builder: HandlerBuilder) {
    builder.register("strip") { stripText(it) }
    builder.register("lstrip") { lstripText(it) }
    builder.register("rstrip") { rstripText(it) }
    builder.register("upper") { upperText(it) }
    builder.register("lower") { lowerText(it) }
    builder.register("startswith") { startsWithText(it) }
    builder.register("endswith") { endsWithText(it) }
    builder.register("find") { findText(it) }
    builder.register("isdigit") { isDigitText(it) }
    builder.register("join") { joinText(it) }
    builder.register("split") { splitText(it) }
}

// ── List methods ────────────────────────────────────────────────────────────

private fun append(ctx: CallContext): Value {
    // A missing argument appends nothing; the call still returns NothingValue.
    ctx.firstArg?.let { ctx.arrReceiver += it }
    return Value.NothingValue
}

/**
 * Removes and returns the last item in place; an empty list raises IndexError.
 */
private fun popLast(ctx: CallContext): Value =
    ctx.arrReceiver.removeLastOrNull() ?: ctx.throwError("IndexError", "pop from empty list")

/** Python `list.index` — position of an element (0-based), else `ValueError`. */
private fun indexOf(ctx: CallContext): Value? = ctx.firstArg?.let { value ->
    val found = ctx.arrReceiver.indexOfFirst { ctx.evaluator.valuesEqual(it, value) }
    // Matching uses evaluator.valuesEqual, so found is the first equal element's position.
    if (found < 0) ctx.throwError("ValueError", "${ValueFormatter.formatValue(value)} is not in list")
    Value.fromLong(found.toLong())
}

private fun registerLists(builder: HandlerBuilder) {
    builder.register("append") { append(it) }
    builder.register("pop") { popLast(it) }
    builder.register("index") { indexOf(it) }
}

// ── Dict methods ────────────────────────────────────────────────────────────

private fun getValue(ctx: CallContext): Value? = ctx.firstArg?.let { key ->
    ctx.objReceiver.fields[ValueFormatter.formatValue(key)] ?: ctx.getArg(1) ?: Value.NullValue
}

/**
 * Keys and values come out in the fields map's iteration order.
 */
private fun keyList(ctx: CallContext): Value = Value.Arr(ctx.objReceiver.fields.keys.map<String, Value>(Value::Str).toMutableList())

private fun valueList(ctx: CallContext): Value = Value.Arr(ctx.objReceiver.fields.values.toMutableList())

/**
 * Each entry becomes a two-element array [key, value], standing in for Python's tuple.
 */
private fun itemPairs(ctx: CallContext): Value = Value.Arr(
    ctx.objReceiver.fields.map { (key, value) -> Value.Arr(mutableListOf(Value.Str(key), value)) }.toMutableList(),
)

/**
 * A dict lookup dispatches on these four method names only.
 */
private fun registerDicts(builder: HandlerBuilder) {
    builder.register("get") { getValue(it) }
    builder.register("keys") { keyList(it) }
    builder.register("values") { valueList(it) }
    builder.register("items") { itemPairs(it) }
}
