/*
 * Implements a subset of Go builtins and standard library calls over interpreter `Value`s, keyed
 * by the names Go code calls them by. `registerStdlib` and `registerErrorMethods` fill the two
 * handler tables passed to `DispatchRegistry`: one for builtins and package functions, one for the
 * `Error` method on error objects. Each handler reads its arguments from a `CallContext` and
 * returns a new `Value`, or null when an argument is missing or has the wrong kind. Errors come
 * from `makeError`, and operands are rendered through `formatValue` or `ValueFormatter`.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.MathContext
import java.math.RoundingMode

/** Go stdlib: builtins, `errors`/`fmt`/`strings`/`strconv`/`math`/`log`, and `error.Error()`. */
internal object GoStdlib : DispatchRegistry(
    pureFunctions = HandlerMaps.build { register -> GoStdlib.registerStdlib(register) },
    errorMethods = HandlerMaps.build { register -> GoStdlib.registerErrorMethods(register) },
) {

    // Strings count UTF-8 bytes, so "é" gives 2. Arrays count items, objects count fields, and nil
    // counts as 0. Any other kind yields null.
    private fun len(c: CallContext): Value? = when (val a = c.firstArg) {
        is Value.Str -> Value.factory.fromLong(a.s.toByteArray(Charsets.UTF_8).size.toLong()) // Go len() counts bytes
        is Value.Arr -> Value.factory.fromLong(a.items.size.toLong())
        is Value.Obj -> Value.factory.fromLong(a.fields.size.toLong())
        Value.NullValue -> Value.factory.fromLong(0)
        else -> null
    }

    // Builds a fresh list instead of adding to `slice.items`, so the receiver array is left as it
    // was; append([1], 2, 3) gives [1, 2, 3].
    private fun append(c: CallContext): Value? = when (val slice = c.firstArg) {
        is Value.Arr -> Value.Arr((slice.items + c.args.drop(1)).toMutableList())
        Value.NullValue -> Value.Arr(c.args.drop(1).toMutableList()) // append(nil, ...) starts a new array
        else -> null
    }

    private fun minOrMax(c: CallContext): Value? {
        // Every argument must be a `Num` and there must be at least one, so min() or min(1, "a")
        // yield null.
        val nums = c.args.filterIsInstance<Value.Num>().takeIf { it.size == c.args.size && it.isNotEmpty() }
            ?: return null
        // Any registered name other than "min" takes the max branch. On ties the earlier argument
        // wins, because `reduce` only replaces `best` on a strict comparison; min(3, 1, 2) keeps
        // 1.
        return if (c.name == "min") {
            nums.reduce { best, n -> if (best.v > n.v) n else best }
        } else {
            nums.reduce { best, n -> if (best.v < n.v) n else best }
        }
    }

    private fun newError(c: CallContext): Value? {
        // A missing message still produces an error value instead of null.
        val msg = c.arg() ?: ""
        return makeError("error", msg)
    }

    private fun errorf(c: CallContext): Value? {
        // The format string is the first argument and the rest are its operands.
        val fmt = c.arg() ?: return null
        return makeError("error", ValueFormatter.formatPrintf(fmt, c.args.drop(1)))
    }

    private fun sprintf(c: CallContext): Value? {
        val fmt = c.arg() ?: return null
        return Value.Str(ValueFormatter.formatPrintf(fmt, c.args.drop(1)))
    }

    /** Operand rendering for fmt.Sprint. */
    private fun sprintArg(a: Value): CharSequence = formatValue(a)

    // Each operand is rendered by `sprintArg` and the results are joined with no separator.
    private fun sprint(c: CallContext): Value = Value.Str(c.args.joinToString("", transform = ::sprintArg))

    /** fmt.Print* and log.Print* have no modeled result; they yield the nothing marker. */
    private fun printUnit(c: CallContext): Value = Value.NothingValue

    private fun toUpper(c: CallContext): Value? = c.arg()?.let { Value.Str(it.uppercase()) }

    private fun toLower(c: CallContext): Value? = c.arg()?.let { Value.Str(it.lowercase()) }

    private fun trimSpace(c: CallContext): Value? = c.arg()?.let { Value.Str(it.trim()) }

    private fun contains(c: CallContext): Value? {
        val haystack = c.stringArg(0) ?: return null
        val needle = c.stringArg(1) ?: return null
        return Value.Bool(haystack.contains(needle))
    }

    private fun hasPrefix(c: CallContext): Value? {
        val s = c.stringArg(0) ?: return null
        val prefix = c.stringArg(1) ?: return null
        return Value.Bool(s.startsWith(prefix))
    }

    private fun hasSuffix(c: CallContext): Value? {
        val s = c.stringArg(0) ?: return null
        val suffix = c.stringArg(1) ?: return null
        return Value.Bool(s.endsWith(suffix))
    }

    private fun indexOf(c: CallContext): Value? {
        val haystack = c.stringArg(0) ?: return null
        val needle = c.stringArg(1) ?: return null
        // Go counts the offset in UTF-8 bytes, as len does.
        val at = haystack.indexOf(needle)
        // For "héllo" and "l", the char index is 2 and the prefix "hé" is 3 bytes, so the result
        // is 3. A miss stays -1.
        return Value.factory.fromLong(if (at < 0) -1 else haystack.substring(0, at).toByteArray(Charsets.UTF_8).size.toLong())
    }

    private fun split(c: CallContext): Value? {
        val s = c.stringArg(0) ?: return null
        val sep = c.stringArg(1) ?: return null
        // Empty pieces are kept, so splitting "a,b," on "," gives ["a", "b", ""]; an empty separator
        // splits after each character, so "abc" gives ["a", "b", "c"].
        val parts = if (sep.isEmpty()) s.codePoints().toArray().map { Character.toString(it) } else s.split(sep)
        return Value.Arr(parts.mapTo(mutableListOf<Value>()) { Value.Str(it) })
    }

    /** Element rendering for strings.Join. */
    private fun joinArg(a: Value): CharSequence = formatValue(a)

    private fun join(c: CallContext): Value? {
        // Elements need not be strings, because each one is rendered by `joinArg`.
        val arr = c.firstArg as? Value.Arr ?: return null
        val sep = c.stringArg(1) ?: return null
        return Value.Str(arr.items.joinToString(sep, transform = ::joinArg))
    }

    private fun repeat(c: CallContext): Value? {
        val s = c.stringArg(0) ?: return null
        // A non-integer count yields null, not an empty string.
        val n = c.intArg(1) ?: return null
        // The repeat count is clamped to 0..1000.
        return Value.Str(s.repeat(n.coerceIn(0, 1000)))
    }

    private fun replaceAll(c: CallContext): Value? {
        val s = c.stringArg(0) ?: return null
        val old = c.stringArg(1) ?: return null
        val new = c.stringArg(2) ?: return null
        return Value.Str(s.replace(old, new))
    }

    private fun itoa(c: CallContext): Value? = c.numArg()?.let { Value.Str(format(it)) }

    private fun atoi(c: CallContext): Value? {
        val s = c.arg() ?: return null
        // The result is a two-element array shaped like Go's (value, error) pair: [n, nil] on
        // success and [0, error] on failure. The input is trimmed before parsing, so " 42 " gives
        // 42, while the error message quotes the untrimmed string.
        return s.trim().toLongOrNull()
            ?.let { Value.Arr(mutableListOf<Value>(Value.factory.fromLong(it), Value.NullValue)) }
            ?: Value.Arr(
                mutableListOf<Value>(
                    Value.factory.fromLong(0),
                    makeError("error", "strconv.Atoi: parsing \"$s\": invalid syntax"),
                ),
            )
    }

    // Only the magnitude changes. The result is always built with the flag set to false.
    private fun abs(c: CallContext): Value? = c.numArg()?.let { Value.Num(it.v.abs(), false) }

    private fun minOrMaxNum(c: CallContext): Value? {
        val a = c.numArg(0) ?: return null
        val b = c.numArg(1) ?: return null
        // For math.Max(2, 5), true == (2 >= 5) is false, so b = 5 is returned. For math.Min(2, 5),
        // false == false is true, so a = 2 is returned. When the values are equal, math.Max
        // returns a and math.Min returns b.
        return if ((c.name == "math.Max") == (a.v >= b.v)) a else b
    }

    // Scale 0 with FLOOR rounds toward negative infinity, so -1.5 gives -2. `ceil` does the same
    // toward positive infinity, so -1.5 gives -1.
    private fun floor(c: CallContext): Value? =
        c.numArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.FLOOR), false) }

    private fun ceil(c: CallContext): Value? =
        c.numArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.CEILING), false) }

    // DECIMAL64 limits the root to 16 significant digits.
    private fun sqrt(c: CallContext): Value? =
        c.numArg()?.let { Value.factory.fromDecimal(it.v.sqrt(MathContext.DECIMAL64)) }

    // Each name in an array maps to the same handler, so the min/max pairs and the print variants
    // share one function each.
    private fun registerStdlib(register: HandlerBuilder) {
        register.on(arrayOf("len")) { len(it) }
        register.on(arrayOf("append")) { append(it) }
        register.on(arrayOf("min", "max")) { minOrMax(it) }
        register.on(arrayOf("errors.New")) { newError(it) }
        register.on(arrayOf("fmt.Errorf")) { errorf(it) }
        register.on(arrayOf("fmt.Sprintf")) { sprintf(it) }
        register.on(arrayOf("fmt.Sprint")) { sprint(it) }
        // All six print names return the nothing marker, so no text is produced.
        register.on(arrayOf("fmt.Println", "fmt.Printf", "fmt.Print", "log.Printf", "log.Println", "log.Print")) { printUnit(it) }
        register.on(arrayOf("strings.ToUpper")) { toUpper(it) }
        register.on(arrayOf("strings.ToLower")) { toLower(it) }
        register.on(arrayOf("strings.TrimSpace")) { trimSpace(it) }
        register.on(arrayOf("strings.Contains")) { contains(it) }
        register.on(arrayOf("strings.HasPrefix")) { hasPrefix(it) }
        register.on(arrayOf("strings.HasSuffix")) { hasSuffix(it) }
        register.on(arrayOf("strings.Index")) { indexOf(it) }
        register.on(arrayOf("strings.Split")) { split(it) }
        register.on(arrayOf("strings.Join")) { join(it) }
        register.on(arrayOf("strings.Repeat")) { repeat(it) }
        register.on(arrayOf("strings.ReplaceAll")) { replaceAll(it) }
        register.on(arrayOf("strconv.Itoa")) { itoa(it) }
        register.on(arrayOf("strconv.Atoi")) { atoi(it) }
        register.on(arrayOf("math.Abs")) { abs(it) }
        register.on(arrayOf("math.Max", "math.Min")) { minOrMaxNum(it) }
        register.on(arrayOf("math.Floor")) { floor(it) }
        register.on(arrayOf("math.Ceil")) { ceil(it) }
        register.on(arrayOf("math.Sqrt")) { sqrt(it) }
    }

    // `Error()` returns the receiver's "message" field, which is the one built by `makeError`. If
    // that field is absent, the map lookup gives null.
    private fun errorMessage(c: CallContext): Value? = c.objReceiver.fields["message"]

    private fun registerErrorMethods(register: HandlerBuilder) {
        register.on(arrayOf("Error")) { errorMessage(it) }
    }
}
