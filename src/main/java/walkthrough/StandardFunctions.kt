/*
 * Supplies the interpreter's built-in functions as handlers that turn a CallContext (call name,
 * receiver, arguments, evaluator) into a Value. Five tables, for math, string, list, number and
 * bool handlers, are built by extension functions on HandlerBuilder and passed to
 * DispatchRegistry. Handlers usually return null when the arguments have the wrong count or type.
 * Some names, such as "isEmpty", "at", "concat" and "toString", appear in more than one table, so
 * separate maps keep the string, list, number and bool versions apart. There is no further
 * registry to fall back to.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

/**
 * Built-in library functions: `Math.*`, `String` methods, `List`/`Array`
 * helpers, and the `toString` fallbacks.
 */
internal object StandardFunctions : DispatchRegistry(
    HandlerMaps.build { StandardFunctions.run { it.registerMath() } },
    HandlerMaps.build { StandardFunctions.run { it.registerString() } },
    HandlerMaps.build { StandardFunctions.run { it.registerList() } },
    HandlerMaps.build { StandardFunctions.run { it.registerNumber() } },
    HandlerMaps.build { StandardFunctions.run { it.registerBool() } },
) {

    // ── Math ────────────────────────────────────────────────────────────────

    private fun abs(ctx: CallContext): Value? =
        ctx.getNumArg()?.let { Value.Num(it.v.abs(), it.integral) }

    // Returns null unless there is at least one argument and every argument is a number. It
    // returns the original argument object, so that value's integral flag is kept, and on ties the
    // first matching argument wins.
    private fun minMax(ctx: CallContext): Value? {
        val nums = ctx.args.filterIsInstance<Value.Num>()
        if (nums.size != ctx.args.size || nums.isEmpty()) return null
        // One handler serves both names and tells them apart by the call name, so Math.min(3, 1.5,
        // 2) returns the 1.5 argument.
        return if (ctx.name.endsWith("min")) nums.minByOrNull { it.v } else nums.maxByOrNull { it.v }
    }

    // HALF_UP rounds halves away from zero, so 2.5 becomes 3 and -2.5 becomes -3, and the result
    // is marked integral.
    private fun round(ctx: CallContext): Value? =
        ctx.getNumArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.HALF_UP), true) }

    // FLOOR rounds toward negative infinity, so -1.2 becomes -2 and 1.8 becomes 1.
    private fun floor(ctx: CallContext): Value? =
        ctx.getNumArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.FLOOR), true) }

    // CEILING rounds toward positive infinity, so -1.2 becomes -1 and 1.2 becomes 2.
    private fun ceil(ctx: CallContext): Value? =
        ctx.getNumArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.CEILING), true) }

    // DECIMAL64 keeps 16 significant digits, and BigDecimal.sqrt throws ArithmeticException for a
    // negative input.
    private fun sqrt(ctx: CallContext): Value? =
        ctx.getNumArg()?.let { Value.factory.fromDecimal(it.v.sqrt(MathContext.DECIMAL64)) }

    private fun pow(ctx: CallContext): Value? {
        val b = ctx.getNumArg(0) ?: return null
        val e = ctx.getNumArg(1) ?: return null
        // The exponent is truncated to an int and clamped to 0..64, so pow(2, -1) computes 2^0 =
        // 1, pow(2, 0.5) also gives 1, and pow(2, 100) computes 2^64.
        return Value.factory.fromDecimal(b.v.pow(e.v.toInt().coerceIn(0, 64)))
    }

    // Math functions are registered under their qualified "Math." names, while the other tables
    // use bare method names.
    private fun HandlerBuilder.registerMath() {
        register("Math.abs") { abs(it) }
        register("Math.min", "Math.max") { minMax(it) }
        register("Math.round") { round(it) }
        register("Math.floor") { floor(it) }
        register("Math.ceil") { ceil(it) }
        register("Math.sqrt") { sqrt(it) }
        register("Math.pow") { pow(it) }
    }

    // ── String ──────────────────────────────────────────────────────────────

    private fun stringIsEmpty(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isEmpty())

    private fun stringIsNotEmpty(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isNotEmpty())

    // Blank means empty or whitespace only, so "  " is blank but not empty.
    private fun stringIsBlank(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isBlank())

    private fun stringIsNotBlank(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isNotBlank())

    private fun trimString(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trim())

    private fun trimStart(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trimStart())

    private fun trimEnd(ctx: CallContext): Value = Value.Str(ctx.strReceiver.trimEnd())

    // Locale.ROOT keeps case mapping independent of the platform's default locale.
    private fun toUpperString(ctx: CallContext): Value = Value.Str(ctx.strReceiver.uppercase(Locale.ROOT))

    private fun toLowerString(ctx: CallContext): Value = Value.Str(ctx.strReceiver.lowercase(Locale.ROOT))

    // Only a call with no arguments matches, so length(1) gives null. This handler also serves
    // "count".
    private fun stringLength(ctx: CallContext): Value? =
        if (ctx.args.isEmpty()) Value.factory.fromLong(ctx.strReceiver.length.toLong()) else null

    private fun startsWith(ctx: CallContext): Value? =
        ctx.getStringArg()?.let { Value.Bool(ctx.strReceiver.startsWith(it)) }

    private fun endsWith(ctx: CallContext): Value? =
        ctx.getStringArg()?.let { Value.Bool(ctx.strReceiver.endsWith(it)) }

    private fun stringContains(ctx: CallContext): Value? =
        ctx.getStringArg()?.let { Value.Bool(ctx.strReceiver.contains(it)) }

    // Gives -1 when the text is absent and 0 for an empty search string.
    private fun stringIndexOf(ctx: CallContext): Value? =
        ctx.getStringArg()?.let { Value.factory.fromLong(ctx.strReceiver.indexOf(it).toLong()) }

    private fun splitString(ctx: CallContext): Value {
        // The split is literal, not regex. Without a string argument, the whole receiver becomes a
        // one-element array, and "a,,b" split on "," gives ["a", "", "b"].
        val parts = ctx.getStringArg()?.let { ctx.strReceiver.split(it) } ?: listOf(ctx.strReceiver)
        return Value.Arr(parts.mapTo(mutableListOf()) { Value.Str(it) })
    }

    private fun replaceString(ctx: CallContext): Value? {
        val from = ctx.getStringArg(0) ?: return null
        val to = ctx.getStringArg(1) ?: return null
        // Both "replace" and "replaceAll" land here and replace every literal occurrence.
        return Value.Str(ctx.strReceiver.replace(from, to))
    }

    private fun substring(ctx: CallContext): Value {
        // A missing begin defaults to 0 and a missing end defaults to the length, so
        // "hello".substring(1) gives "ello".
        val begin = ctx.getIntArg(0) ?: 0
        val end = ctx.getIntArg(1) ?: ctx.strReceiver.length
        // "slice" also routes here, so unlike the list version a negative or reversed bound such
        // as substring(3, 1) raises an error instead of being clamped.
        if (begin < 0 || end > ctx.strReceiver.length || begin > end) {
            ctx.throwError(
                "StringIndexOutOfBoundsException",
                "begin $begin, end $end, length ${ctx.strReceiver.length}"
            )
        }
        return Value.Str(ctx.strReceiver.substring(begin, end))
    }

    // The count is clamped to 0..1000, so a negative count yields "" and 5000 yields 1000 copies.
    private fun repeatString(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { Value.Str(ctx.strReceiver.repeat(it.coerceIn(0, 1000))) }

    // A negative target length is treated as 0. The pad character is the first character of the
    // second string argument, or a space if that argument is absent or empty, so "7".padStart(3,
    // "0") gives "007".
    private fun padStart(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { len ->
            Value.Str(ctx.strReceiver.padStart(len.coerceAtLeast(0), ctx.getStringArg(1)?.firstOrNull() ?: ' '))
        }

    private fun padEnd(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { len ->
            Value.Str(ctx.strReceiver.padEnd(len.coerceAtLeast(0), ctx.getStringArg(1)?.firstOrNull() ?: ' '))
        }

    // An out-of-range index returns plain null here, unlike "at", which returns NullValue.
    private fun charAt(ctx: CallContext): Value? {
        val i = ctx.getIntArg() ?: return null
        return Value.Str((ctx.strReceiver.getOrNull(i) ?: return null).toString())
    }

    // `at` is the JS spelling: negative indices count from the end, and an
    // out-of-range index yields null rather than an error.
    private fun stringAt(ctx: CallContext): Value? {
        val i = ctx.getIntArg() ?: return null
        // On "abc", at(-1) resolves to 3 - 1 = 2 and gives "c", while at(-4) resolves to -1 and
        // gives NullValue.
        val resolved = if (i < 0) ctx.strReceiver.length + i else i
        return ctx.strReceiver.getOrNull(resolved)?.let { Value.Str(it.toString()) } ?: Value.NullValue
    }

    private fun joinStringPart(v: Value): CharSequence = ValueFormatter.formatValue(v)

    // Each argument is rendered through ValueFormatter, so numbers and arrays are appended as
    // their formatted text. With no arguments, the result equals the receiver.
    private fun concatString(ctx: CallContext): Value =
        Value.Str(ctx.strReceiver + ctx.args.joinToString("") { joinStringPart(it) })

    private fun stringEquals(ctx: CallContext): Value? {
        val arg = ctx.firstArg ?: return null
        // Equality follows the evaluator's valuesEqual, not Kotlin's equals, and the receiver is
        // asserted non-null.
        return Value.Bool(ctx.evaluator.valuesEqual(ctx.receiver!!, arg))
    }

    // Returns the receiver object itself rather than a new Str.
    private fun stringToString(ctx: CallContext): Value? = ctx.receiver

    // Several JavaScript and Kotlin spellings map to one handler each.
    private fun HandlerBuilder.registerString() {
        register("isEmpty") { stringIsEmpty(it) }
        register("isNotEmpty") { stringIsNotEmpty(it) }
        register("isBlank") { stringIsBlank(it) }
        register("isNotBlank") { stringIsNotBlank(it) }
        register("trim") { trimString(it) }
        register("trimStart", "trimLeft") { trimStart(it) }
        register("trimEnd", "trimRight") { trimEnd(it) }
        register("uppercase", "toUpperCase") { toUpperString(it) }
        register("lowercase", "toLowerCase") { toLowerString(it) }
        register("length", "count") { stringLength(it) }
        register("startsWith") { startsWith(it) }
        register("endsWith") { endsWith(it) }
        register("contains", "includes") { stringContains(it) }
        register("indexOf") { stringIndexOf(it) }
        register("split") { splitString(it) }
        register("replace", "replaceAll") { replaceString(it) }
        register("substring", "slice") { substring(it) }
        register("repeat") { repeatString(it) }
        register("padStart") { padStart(it) }
        register("padEnd") { padEnd(it) }
        register("charAt") { charAt(it) }
        register("at") { stringAt(it) }
        register("concat") { concatString(it) }
        register("equals") { stringEquals(it) }
        register("toString") { stringToString(it) }
    }

    // ── List / Array ────────────────────────────────────────────────────────

    private fun listSize(ctx: CallContext): Value? =
        if (ctx.args.isEmpty()) Value.factory.fromLong(ctx.arrReceiver.size.toLong()) else null

    private fun listIsEmpty(ctx: CallContext): Value = Value.Bool(ctx.arrReceiver.isEmpty())

    private fun listIsNotEmpty(ctx: CallContext): Value = Value.Bool(ctx.arrReceiver.isNotEmpty())

    private fun listContains(ctx: CallContext): Value? {
        val arg = ctx.firstArg ?: return null
        // Matches elements with the evaluator's valuesEqual, so membership follows the
        // interpreter's equality rules.
        return Value.Bool(ctx.arrReceiver.any { ctx.evaluator.valuesEqual(it, arg) })
    }

    private fun listIndexOf(ctx: CallContext): Value? {
        val arg = ctx.firstArg ?: return null
        // Returns the first matching index, or -1 when nothing matches.
        return Value.factory.fromLong(ctx.arrReceiver.indexOfFirst { ctx.evaluator.valuesEqual(it, arg) }.toLong())
    }

    private fun listAt(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { i ->
            val resolved = if (i < 0) ctx.arrReceiver.size + i else i
            // On [10, 20, 30], at(-1) gives 30 and at(5) gives NullValue. A missing integer
            // argument makes the whole call return null.
            ctx.arrReceiver.getOrNull(resolved) ?: Value.NullValue
        }

    private fun listConcat(ctx: CallContext): Value {
        // Array arguments are unwrapped one level; other arguments are appended as-is.
        val tail = ctx.args.flatMap { (it as? Value.Arr)?.items ?: listOf(it) }
        // Builds a new list, so the receiver is left unchanged and [1].concat([2, [3]], 4) gives
        // [1, 2, [3], 4].
        return Value.Arr((ctx.arrReceiver + tail).toMutableList())
    }

    private fun joinItemPart(v: Value): CharSequence = ValueFormatter.formatValue(v)

    private fun listJoin(ctx: CallContext): Value {
        // Without a string separator, joinToString uses ", " and join uses ",".
        val delim = ctx.getStringArg() ?: if (ctx.name == "joinToString") ", " else ","
        // Items are rendered by ValueFormatter, so [1, 2].join("-") gives "1-2".
        return Value.Str(ctx.arrReceiver.joinToString(delim) { joinItemPart(it) })
    }

    // Both names return a reversed copy and do not reorder the receiver.
    private fun listReverse(ctx: CallContext): Value = Value.Arr(ctx.arrReceiver.reversed().toMutableList())

    private fun listSlice(ctx: CallContext): Value {
        // Both bounds are clamped into 0..size rather than rejected, and the end is kept at or after
        // the start. On a 3-element list, slice(1, 10) gives the last two elements, slice(2, 1) none.
        val from = (ctx.getIntArg(0) ?: 0).coerceIn(0, ctx.arrReceiver.size)
        val end = (ctx.getIntArg(1) ?: ctx.arrReceiver.size).coerceIn(from, ctx.arrReceiver.size)
        // subList is copied into a new list, so the result does not share storage with the
        // receiver.
        return Value.Arr(ctx.arrReceiver.subList(from, end).toMutableList())
    }

    // An empty list passes the all-numbers check and sums to an integral 0. Any non-numeric
    // element makes the result null.
    private fun listSum(ctx: CallContext): Value? {
        val arr = ctx.arrReceiver
        return when {
            // The sum is integral only when every element is.
            arr.all { it is Value.Num } -> {
                // BigDecimal addition is exact, so [1, 2.5] sums to 3.5, which is not integral.
                val sum = arr.fold(BigDecimal.ZERO) { acc, v -> acc.add((v as Value.Num).v) }
                Value.Num(sum, arr.all { (it as Value.Num).integral })
            }
            else -> null
        }
    }

    // Sorts only lists that are all numbers or all strings. Mixed lists give null, and an empty
    // list gives an empty array.
    private fun listSorted(ctx: CallContext): Value? {
        val arr = ctx.arrReceiver
        return when {
            // The numeric comparison ignores scale, so 2.0 and 2 tie and keep their input order
            // because sortedWith is stable.
            arr.all { it is Value.Num } ->
                Value.Arr(
                    arr.sortedWith(
                        Comparator { a: Value, b: Value -> (a as Value.Num).v.compareTo((b as Value.Num).v) }
                    ).toMutableList()
                )
            // Strings compare by UTF-16 code units, case-sensitively, so "B" sorts before "a".
            arr.all { it is Value.Str } ->
                Value.Arr(
                    arr.sortedWith(
                        Comparator { a: Value, b: Value -> (a as Value.Str).s.compareTo((b as Value.Str).s) }
                    ).toMutableList()
                )
            else -> null
        }
    }

    private fun HandlerBuilder.registerList() {
        register("size", "length", "count") { listSize(it) }
        register("isEmpty") { listIsEmpty(it) }
        register("isNotEmpty") { listIsNotEmpty(it) }
        register("contains", "includes") { listContains(it) }
        register("indexOf") { listIndexOf(it) }
        register("at") { listAt(it) }
        register("concat") { listConcat(it) }
        register("join", "joinToString") { listJoin(it) }
        register("reverse", "reversed") { listReverse(it) }
        register("slice") { listSlice(it) }
        register("sum") { listSum(it) }
        register("sorted") { listSorted(it) }
    }

    // ── Number / Bool ───────────────────────────────────────────────────────

    private fun numberToString(ctx: CallContext): Value = Value.Str(ValueFormatter.format(ctx.numReceiver))

    private fun HandlerBuilder.registerNumber() {
        // Numbers print through ValueFormatter.format rather than the raw decimal's own string
        // form.
        register("toString") { numberToString(it) }
    }

    // The receiver must be a Bool, and the result is "true" or "false".
    private fun boolToString(ctx: CallContext): Value = Value.Str((ctx.receiver!! as Value.Bool).b.toString())

    private fun HandlerBuilder.registerBool() {
        register("toString") { boolToString(it) }
    }

    // No further registry to fall back to.
    override fun fallback(): DispatchRegistry? = null
}
