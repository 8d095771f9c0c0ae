package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * Builtin functions and methods of the Rust evaluator, grouped by the kind of
 * receiver they act on: free functions and constructors, strings, vectors,
 * numbers, `Some`/`Ok`/`Err` values and `None`.
 */
object RustBuiltins : DispatchRegistry(
    constructors = HandlerMaps.build { RustBuiltins.registerConstructors(it) },
    string = HandlerMaps.build { RustBuiltins.registerStrMethods(it) },
    array = HandlerMaps.build { RustBuiltins.registerVecMethods(it) },
    num = HandlerMaps.build { RustBuiltins.registerNumMethods(it) },
    option = HandlerMaps.build { RustBuiltins.registerOptionMethods(it) },
    none = HandlerMaps.build { RustBuiltins.registerNoneMethods(it) },
) {

    // Applies the handler only to `Some`, `Ok` and `Err` receivers; anything else yields null.
    private fun HandlerBuilder.registerOnWrapper(vararg names: String, handler: (CallContext) -> Value?) = register(*names) {
        if (it.objReceiver.type in setOf("Some", "Ok", "Err")) handler(it) else null
    }

    /**
     * `Some(x)`, `Ok(x)`, `Err(x)`: wraps the first argument (or the unit value
     * when there is none) under the called name.
     */
    private fun wrapValue(ctx: CallContext): Value? =
        OptionWrapper.wrap(ctx.name, ctx.firstArg ?: Value.NothingValue)

    /**
     * The shared `String::from` / `String::from_str` helper: keeps a string
     * argument as-is and formats anything else.
     */
    private fun stringFrom(ctx: CallContext): Value? =
        ctx.firstArg?.let { Value.Str((it as? Value.Str)?.s ?: ValueFormatter.formatValue(it)) }

    private fun registerConstructors(r: HandlerBuilder) {
        // Value wrappers.
        r.register("Some", "Ok", "Err") { ctx -> wrapValue(ctx) }

        // Constructors returning a built-in value.
        r.register("String::from", "String::from_str") { ctx -> stringFrom(ctx) }
        r.register("String::new") { Value.Str("") }
        // Capacity arguments are ignored, and every collection starts empty.
        r.register("Vec::new", "Vec::with_capacity", "VecDeque::new") { Value.Arr(mutableListOf()) }
        // Maps are represented as a Value.Obj with a null type.
        r.register("HashMap::new", "BTreeMap::new", "HashMap::with_capacity") { Value.Obj(null) }

        // min / max free functions
        r.register("cmp::max", "cmp::min", "max", "min") { ctx ->
            val a = ctx.getNumArg(0) ?: return@register null
            // If either argument is missing or not a number, the handler returns null.
            val b = ctx.getNumArg(1) ?: return@register null
            // endsWith covers both the plain and the `cmp::` spelling of each name.
            val takeMax = ctx.name.endsWith("max")
            // Ties go the same way as below: max(3, 3) keeps a, min(3, 3) keeps b. Otherwise
            // min(2, 5) keeps a, because false == false.
            val takeFirst = takeMax == (a.v >= b.v)
            if (takeFirst) a else b
        }
    }

    // ------------------------------------------------------------------
    // String methods
    // ------------------------------------------------------------------

    private fun strLen(ctx: CallContext): Value =
        Value.factory.fromInt(ctx.strReceiver.toByteArray(Charsets.UTF_8).size)

    private fun strIsEmpty(ctx: CallContext): Value = Value.Bool(ctx.strReceiver.isEmpty())

    private fun identityValue(ctx: CallContext): Value? = ctx.receiver

    private fun strToUpper(ctx: CallContext): Value = Value.Str(ctx.strReceiver.uppercase())

    private fun strToLower(ctx: CallContext): Value = Value.Str(ctx.strReceiver.lowercase())

    private fun strStartsWith(ctx: CallContext): Value? =
        ctx.getArg()?.let { Value.Bool(ctx.strReceiver.startsWith(it)) }

    private fun strEndsWith(ctx: CallContext): Value? =
        ctx.getArg()?.let { Value.Bool(ctx.strReceiver.endsWith(it)) }

    // This splits by Kotlin Char (UTF-16 unit), so a surrogate pair becomes two elements. That
    // count can differ from len.
    private fun strChars(ctx: CallContext): Value = Value.Arr(
        ctx.strReceiver.map { Value.Str(it.toString()) }.toMutableList(),
    )

    private fun registerStrMethods(r: HandlerBuilder) {
        // len counts UTF-8 bytes, not characters, so "é" has length 2.
        r.register("len") { ctx -> strLen(ctx) }
        r.register("is_empty") { ctx -> strIsEmpty(ctx) }
        r.register("to_string", "to_owned", "clone", "as_str", "into") { ctx -> identityValue(ctx) }
        // The ascii variants leave non-ASCII letters as they are.
        r.register("to_uppercase") { ctx -> strToUpper(ctx) }
        r.register("to_lowercase") { ctx -> strToLower(ctx) }
        r.register("to_ascii_uppercase") { ctx -> Value.Str(ctx.strReceiver.map { if (it in 'a'..'z') it.uppercaseChar() else it }.joinToString("")) }
        r.register("to_ascii_lowercase") { ctx -> Value.Str(ctx.strReceiver.map { if (it in 'A'..'Z') it.lowercaseChar() else it }.joinToString("")) }
        r.register("starts_with") { ctx -> strStartsWith(ctx) }
        r.register("ends_with") { ctx -> strEndsWith(ctx) }
        r.register("chars") { ctx -> strChars(ctx) }
    }

    // ------------------------------------------------------------------
    // Vec / array methods
    // ------------------------------------------------------------------

    private fun vecLen(ctx: CallContext): Value? =
        Value.factory.fromInt(ctx.arrReceiver.size)

    private fun vecIsEmpty(ctx: CallContext): Value? = Value.Bool(ctx.arrReceiver.isEmpty())

    private fun vecIter(ctx: CallContext): Value? = ctx.receiver

    private fun vecPush(ctx: CallContext): Value? {
        // Without an argument the list is left unchanged and unit is still returned.
        ctx.firstArg?.let { ctx.arrReceiver.add(it) }
        return Value.NothingValue
    }

    // An empty list yields Value.NullValue, which the None handlers below treat as None.
    private fun vecPop(ctx: CallContext): Value =
        ctx.arrReceiver.removeLastOrNull()?.let { OptionWrapper.wrap("Some", it) } ?: Value.NullValue

    private fun vecFirst(ctx: CallContext): Value =
        ctx.arrReceiver.firstOrNull()?.let { OptionWrapper.wrap("Some", it) } ?: Value.NullValue

    private fun vecLast(ctx: CallContext): Value =
        ctx.arrReceiver.lastOrNull()?.let { OptionWrapper.wrap("Some", it) } ?: Value.NullValue

    // A non-integer index makes the handler return null. An index out of range, including a
    // negative one, yields None.
    private fun vecGet(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { idx -> ctx.arrReceiver.getOrNull(idx)?.let { OptionWrapper.wrap("Some", it) } ?: Value.NullValue }

    private fun registerVecMethods(r: HandlerBuilder) {
        r.register("len") { ctx -> vecLen(ctx) }
        r.register("is_empty") { ctx -> vecIsEmpty(ctx) }
        // These return the receiver value itself; the copying ones below return a new list.
        r.register("iter", "into_iter", "iter_mut", "as_slice") { ctx -> vecIter(ctx) }
        r.register("collect", "clone", "to_vec", "cloned", "copied", "to_owned") { ctx -> Value.Arr(ctx.arrReceiver.toMutableList()) }
        r.register("push") { ctx -> vecPush(ctx) }
        r.register("pop") { ctx -> vecPop(ctx) }
        r.register("first") { ctx -> vecFirst(ctx) }
        r.register("last") { ctx -> vecLast(ctx) }
        r.register("get") { ctx -> vecGet(ctx) }
    }

    // ------------------------------------------------------------------
    // Number methods
    // ------------------------------------------------------------------

    private fun numToString(ctx: CallContext): Value? =
        Value.Str(ValueFormatter.formatValue(ctx.numReceiver))

    private fun numAbs(ctx: CallContext): Value =
        Value.Num(ctx.numReceiver.v.abs(), ctx.numReceiver.integral)

    // The exponent is clamped to 0..64, so 2.pow(100) computes 2^64 and x.pow(-1) gives x^0. The
    // result keeps the receiver's integral flag.
    private fun numPow(ctx: CallContext): Value? =
        ctx.getIntArg()?.let { exp -> Value.Num(ctx.numReceiver.v.pow(exp.coerceIn(0, 64)), ctx.numReceiver.integral) }

    private fun numMinMax(ctx: CallContext): Value? {
        val other = ctx.getNumArg() ?: return null
        val takeMin = ctx.name == "min"
        // On a tie, min returns the receiver and max returns the argument. For example, 4.max(7)
        // gives 7 because takeMin is false and 4 <= 7 is true.
        val takeFirst = takeMin == (ctx.numReceiver.v <= other.v)
        return if (takeFirst) ctx.numReceiver else other
    }

    private fun numSignum(ctx: CallContext): Value =
        Value.factory.fromInt(ctx.numReceiver.v.signum())

    private fun registerNumMethods(r: HandlerBuilder) {
        r.register("to_string") { ctx -> numToString(ctx) }
        r.register("abs") { ctx -> numAbs(ctx) }
        r.register("pow") { ctx -> numPow(ctx) }
        r.register("min", "max") { ctx -> numMinMax(ctx) }
        r.register("signum") { ctx -> numSignum(ctx) }
    }

    // ------------------------------------------------------------------
    // Option / Result methods, applied only to `Some`, `Ok` and `Err`
    // receivers (see [registerOnWrapper]).
    // ------------------------------------------------------------------

    // expect(msg) shares this path with unwrap(), panicking with its own message.
    private fun optUnwrap(ctx: CallContext): Value? =
        OptionWrapper.unwrap(ctx) ?: run {
            // expect without a string argument panics with "expect failed".
            val msg = if (ctx.name == "expect") ctx.getArg() ?: "expect failed"
                      else "called `unwrap()` on ${ValueFormatter.formatValue(ctx.objReceiver)}"
            ctx.throwError("panic", msg)
        }

    // unwrap_or(default): the wrapped value, else the first argument.
    private fun optUnwrapOr(ctx: CallContext): Value? =
        OptionWrapper.unwrap(ctx) ?: ctx.firstArg

    // When there is no unwrapped value, the receiver's field "0" (the Err payload) is passed to
    // the closure. If that field is absent, the closure gets no arguments.
    private fun optUnwrapOrElse(ctx: CallContext): Value? =
        OptionWrapper.unwrap(ctx) ?: ctx.getBundleArg()?.let { bundle ->
            ctx.evaluator.evaluate(bundle, listOfNotNull(ctx.objReceiver.fields["0"]))
        }

    // is_ok and is_err share these two paths. Each answer depends only on whether
    // OptionWrapper.unwrap yields a value.
    private fun optIsSome(ctx: CallContext): Value = Value.Bool(OptionWrapper.unwrap(ctx) != null)

    private fun optIsNone(ctx: CallContext): Value = Value.Bool(OptionWrapper.unwrap(ctx) == null)

    // Result → Option: Ok(x) becomes Some(x), anything else None.
    private fun resOk(ctx: CallContext): Value? =
        if (ctx.objReceiver.type == "Ok") OptionWrapper.wrap("Some", ctx.objReceiver.fields["0"]!!) else Value.NullValue

    // map(f) rewraps the mapped value in the receiver's variant; an Err receiver
    // is returned unchanged.
    private fun optMap(ctx: CallContext): Value? {
        val mapped = OptionWrapper.unwrap(ctx)?.let { inner ->
            ctx.getBundleArg()?.let {
                // The `!!` holds because registerOnWrapper only calls this for Some, Ok or Err
                // receivers.
                OptionWrapper.wrap(ctx.objReceiver.type!!, ctx.evaluator.evaluate(it, listOf(inner)))
            }
        }
        // When a value was unwrapped but no closure argument was given, the result is null unless
        // the receiver is Err.
        return mapped ?: if (ctx.objReceiver.type == "Err") ctx.objReceiver else null
    }

    // and_then(f) returns the closure's result as-is; an Err receiver is
    // returned unchanged.
    private fun optAndThen(ctx: CallContext): Value? {
        val next = OptionWrapper.unwrap(ctx)?.let { inner ->
            ctx.getBundleArg()?.let { ctx.evaluator.evaluate(it, listOf(inner)) }
        }
        // A null closure result also falls through to this branch.
        return next ?: if (ctx.objReceiver.type == "Err") ctx.objReceiver else null
    }

    // map_err(f) remaps the Err payload, preserves Ok.
    private fun resMapErr(ctx: CallContext): Value? =
        if (ctx.objReceiver.type == "Err") {
            // map_err without a closure argument yields null.
            ctx.getBundleArg()?.let { b ->
                OptionWrapper.wrap("Err", ctx.evaluator.evaluate(b, listOf(ctx.objReceiver.fields["0"]!!)))
            }
        } else if (ctx.objReceiver.type == "Ok") {
            ctx.objReceiver
        } else null

    // ok_or(err) wraps the inner value as Ok; a receiver without a value yields null.
    private fun optOkOr(ctx: CallContext): Value? {
        // When OptionWrapper.unwrap gives no value, ok_or returns null instead of building Err.
        val inner = OptionWrapper.unwrap(ctx) ?: return null
        return OptionWrapper.wrap("Ok", inner)
    }

    private fun registerOptionMethods(r: HandlerBuilder) {
        r.registerOnWrapper("unwrap", "expect") { ctx -> optUnwrap(ctx) }
        r.registerOnWrapper("unwrap_or") { ctx -> optUnwrapOr(ctx) }
        r.registerOnWrapper("unwrap_or_else") { ctx -> optUnwrapOrElse(ctx) }
        r.registerOnWrapper("is_some", "is_ok") { ctx -> optIsSome(ctx) }
        r.registerOnWrapper("is_none", "is_err") { ctx -> optIsNone(ctx) }
        r.registerOnWrapper("ok") { ctx -> resOk(ctx) }
        r.registerOnWrapper("map") { ctx -> optMap(ctx) }
        r.registerOnWrapper("and_then") { ctx -> optAndThen(ctx) }
        r.registerOnWrapper("map_err") { ctx -> resMapErr(ctx) }
        r.registerOnWrapper("ok_or") { ctx -> optOkOr(ctx) }
    }

    // ------------------------------------------------------------------
    // Option::None methods
    //
    // `unwrap` panics, `unwrap_or`/`unwrap_or_else` substitute their default,
    // the predicates return fixed booleans and `map`/`and_then` stay None.
    // ------------------------------------------------------------------

    // unwrap/expect panic on `None`; `expect` uses its message argument when
    // there is one.
    private fun noneUnwrap(ctx: CallContext): Value? {
        val msg = if (ctx.name == "expect") ctx.getArg() ?: "expect failed"
                  else "called `Option::unwrap()` on a `None` value"
        ctx.throwError("panic", msg)
    }

    // unwrap_or(default) substitutes the default.
    private fun noneUnwrapOr(ctx: CallContext): Value? = ctx.firstArg

    // Unlike the wrapper version, the closure is always called with no arguments.
    private fun noneUnwrapOrElse(ctx: CallContext): Value? =
        ctx.getBundleArg()?.let { ctx.evaluator.evaluate(it, emptyList()) }

    private fun noneIsSome(ctx: CallContext): Value = Value.factory.falseValue

    private fun noneIsNone(ctx: CallContext): Value = Value.factory.trueValue

    // None.map / None.and_then stay None.
    private fun noneMap(ctx: CallContext): Value? = Value.NullValue

    private fun noneOkOr(ctx: CallContext): Value {
        // `None.ok_or(err)` → Err(err).
        val err = ctx.firstArg ?: Value.NothingValue
        return OptionWrapper.wrap("Err", err)
    }

    private fun registerNoneMethods(r: HandlerBuilder) {
        r.register("unwrap", "expect") { ctx -> noneUnwrap(ctx) }
        r.register("unwrap_or") { ctx -> noneUnwrapOr(ctx) }
        r.register("unwrap_or_else") { ctx -> noneUnwrapOrElse(ctx) }
        r.register("is_some") { ctx -> noneIsSome(ctx) }
        r.register("is_none") { ctx -> noneIsNone(ctx) }
        // and_then shares this handler, so it never calls its closure on None.
        r.register("map", "and_then") { ctx -> noneMap(ctx) }
        r.register("ok_or") { ctx -> noneOkOr(ctx) }
    }
}
