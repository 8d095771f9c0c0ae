/*
 * Builds the evaluator's dispatch tables for JavaScript builtins, one table per receiver kind:
 * globals with no receiver, plus string, array, number and object methods. Each register extension
 * runs inside buildHandlers while the DispatchRegistry constructor arguments are built, so the
 * tables are filled once when the object initializes. Handlers read arguments and receivers from
 * the call context, and the array methods mutate the receiver list in place.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.RoundingMode

/**
 * Builtin JavaScript functions and methods recognized by the evaluator. Each
 * handler takes the call context and produces a [Value], or null when the
 * argument shape is not handled.
 */
object JsBuiltins :
    DispatchRegistry(
        nullHandlers = buildHandlers { JsBuiltins.run { registerGlobals() } },
        strHandlers = buildHandlers { JsBuiltins.run { registerStringMethods() } },
        arrHandlers = buildHandlers { JsBuiltins.run { registerArrayMethods() } },
        numHandlers = buildHandlers { JsBuiltins.run { registerNumberMethods() } },
        objHandlers = buildHandlers { JsBuiltins.run { registerObjectMethods() } },
    ) {
    // Console calls have no modeled output; the call itself produces Nothing.
    private fun HandlerBuilder.registerGlobals() {
        register("console.log", "console.info", "console.warn", "console.error", "console.debug") { ctx ->
            Value.Nothing
        }
        // Every Num counts as finite, and anything else gives false without coercion.
        register("Number.isFinite", "isFinite") { ctx -> Value.Bool(ctx.firstArg is Value.Num) }
        // Integral when flagged so, or when no fractional digits remain.
        register("Number.isInteger", "Number.isSafeInteger") { ctx ->
            Value.Bool((ctx.firstArg as? Value.Num)?.let { it.integral || it.v.stripTrailingZeros().scale() <= 0 } ?: false)
        }
        // Numbers always give false, and non-numbers return null so the call stays unhandled.
        register("Number.isNaN", "isNaN") { ctx -> (ctx.firstArg as? Value.Num)?.let { Value.getFalse() } }
        register("Array.isArray") { ctx -> Value.Bool(ctx.firstArg is Value.Arr) }
        register("Array.of") { ctx -> Value.Arr(ctx.args.toMutableList()) }
        register("Object.keys") { ctx ->
            (ctx.firstArg as? Value.Obj)?.let { o ->
                Value.Arr(o.fields.keys.map { k -> Value.Str(k) }.toMutableList())
            }
        }
        register("Object.values") { ctx -> (ctx.firstArg as? Value.Obj)?.let { o -> Value.Arr(o.fields.values.toMutableList()) } }
        register("Object.entries") { ctx ->
            (ctx.firstArg as? Value.Obj)?.let { o ->
                Value.Arr(
                    o.fields.map { (k, v) -> Value.Arr(mutableListOf(Value.Str(k), v)) }.toMutableList(),
                )
            }
        }
        register("JSON.stringify") { ctx -> ctx.firstArg?.let { v -> Value.Str(ValueFormatter.toJson(v)) } }
        // DOWN rounds toward zero, so 2.7 becomes 2 and -2.7 becomes -2, and the true flag marks
        // the result as integral.
        register("Math.trunc") { ctx -> ctx.getNumArg()?.let { Value.Num(it.v.setScale(0, RoundingMode.DOWN), true) } }
        // signum yields only -1, 0 or 1.
        register("Math.sign") { ctx -> ctx.getNumArg()?.let { Value.num(it.v.signum()) } }
        register("String") { ctx -> ctx.firstArg?.let { v -> Value.Str(formatValue(v)) } }
        // If truthiness cannot be decided, the handler returns null instead of guessing.
        register("Boolean") { ctx ->
            ctx.firstArg?.let { v -> ctx.evaluator.isTruthy(v)?.let { b -> Value.Bool(b) } }
        }
        register("parseInt", "parseFloat", "Number") { ctx ->
            when (val arg = ctx.firstArg) {
                is Value.Num -> if (ctx.name == "parseInt") Value.Num(arg.v.setScale(0, RoundingMode.DOWN), true) else arg
                is Value.Str -> {
                    // The whole trimmed string must parse, so " 3.9 " works (parseInt gives 3),
                    // but "12px" falls through to Unknown instead of parsing a prefix.
                    val parsed = arg.s.trim().toBigDecimalOrNull()
                    parsed?.let { p ->
                        if (ctx.name == "parseInt") Value.Num(p.setScale(0, RoundingMode.DOWN), true) else Value.num(p)
                    } ?: Value.Unknown("`${ctx.name}(\"${arg.s}\")` is NaN, which this evaluator does not model", null)
                }
                else -> null
            }
        }
    }

    private fun HandlerBuilder.registerStringMethods() {
        // Only the first literal, case-sensitive match is replaced, with no regex interpretation.
        register("replace") { ctx -> ctx.getStringArg(0)?.let { pat -> ctx.getStringArg(1)?.let { rep -> Value.Str(ctx.strReceiver.replaceFirst(pat, rep, false)) } } }
        // compareTo can return any magnitude, such as -2 for "a" against "c", so it is clamped to
        // -1, 0 or 1.
        register("localeCompare") { ctx -> ctx.getStringArg()?.let { other -> Value.num(ctx.strReceiver.compareTo(other).coerceIn(-1, 1)) } }
    }

    private fun HandlerBuilder.registerArrayMethods() {
        // All arguments are appended in order, and the new length is returned, so [1].push(2, 3)
        // gives 3.
        register("push") { ctx ->
            ctx.arrReceiver.addAll(ctx.args)
            Value.num(ctx.arrReceiver.size)
        }
        // An empty array gives Undefined instead of failing.
        register("pop") { ctx -> ctx.arrReceiver.removeLastOrNull() ?: Value.Undefined }
    }

    private fun HandlerBuilder.registerNumberMethods() {
        // HALF_UP on the exact decimal turns 1.005 with 2 digits into "1.01", and toPlainString
        // keeps exponent notation out of the text.
        register("toFixed") { ctx ->
            ctx.getIntArg()?.let { digits ->
                Value.Str(ctx.numReceiver.v.setScale(digits, RoundingMode.HALF_UP).toPlainString())
            }
        }
    }

    private fun HandlerBuilder.registerObjectMethods() {
        // The key goes through formatValue so that it can be matched against the String field
        // names.
        register("has") { ctx ->
            ctx.firstArg?.let { k -> Value.Bool(ctx.objReceiver.fields.containsKey(formatValue(k))) }
        }
        // A missing key gives Undefined, and a missing argument gives null.
        register("get") { ctx -> ctx.firstArg?.let { k -> ctx.objReceiver.fields[formatValue(k)] ?: Value.Undefined } }
    }
}
