/*
 * Turns the first call argument into a number and raises NumberFormatException for text that does
 * not parse.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.RoundingMode

/** Converts the first argument to a number, optionally truncating it toward zero. */
internal object ValueConverter {
    /**
     * Truncation rounds toward zero, so -2.7 becomes -2. Strings are trimmed first, and any
     * argument other than a number or text gives null.
     */
    private fun coerce(c: CallContext, truncate: Boolean): Value? {
        val arg = c.firstArg
        return when (arg) {
            is Value.Num
            -> if (truncate) Value.Num(arg.v.setScale(0, RoundingMode.DOWN), true) else arg
            is Value.Str -> arg.s.trim().toBigDecimalOrNull()
                ?.let { if (truncate) Value.Num(it.setScale(0, RoundingMode.DOWN), true) else Value.num(it) }
                ?: c.fail("NumberFormatException", "For input string: \"${arg.s}\"")

            else -> null
        }
    }

    fun coerceValue(c: CallContext, isInt: Boolean): Value? {
        return coerce(c, isInt)
    }
}
