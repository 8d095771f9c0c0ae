package com.altatix.walkthrough.eval

import walkthrough.SyntaxNode
import walkthrough.formatValue
import walkthrough.valueText
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/** A value produced by the evaluator. */
sealed interface Value {
    data class Num(val v: BigDecimal, val integral: Boolean) : Value
    data class Str(val s: String) : Value
    data class Bool(val b: Boolean) : Value
    data object NullValue : Value {
        override fun toString(): String = "Null"
    }

    data class Arr(val items: List<Value>) : Value
    /**
     * copy() shares this same mutable map, so editing a copy's fields changes the original.
     */
    data class Obj(val type: String?, val fields: MutableMap<String, Value> = mutableMapOf()) : Value

    /** A value that could not be worked out: [why], and optionally what it [needs]. */
    data class Unknown(val why: String, val needs: String? = null) : Value

    /** The absence of any value; prints as `Nothing`. */
    data object NothingValue : Value {
        override fun toString(): String = "Nothing"
    }

    /** This value as a step shows it. */
    fun preview(): String = valueText(this)

    /** This value as a map key. */
    fun asKey(): String = formatValue(this)

    /** Names bound together with the syntax node they belong to and a label. */
    class Bundle(
        val names: List<String>,
        val scope: SyntaxNode,
        val label: String,
    ) : Value

    /** Creates and interns primitive [Value]s. */
    companion object Factory {
        /**
         * Kept as shared instances so repeated booleans need no new allocation.
         */
        val trueValue = Bool(true)
        val falseValue = Bool(false)

        /** The interned `true` [Bool]. */
        fun getTrue(): Bool = trueValue

        /** The interned `false` [Bool]. */
        fun getFalse(): Bool = falseValue

        /** A `Long` as an integral [Num]. */
        fun fromLong(l: Long) = Num(BigDecimal.valueOf(l), integral = true)

        /** A [BigDecimal] as a [Num]; integral when it has no fractional part. */
        fun fromDecimal(decimal: BigDecimal) =
            if (decimal.stripTrailingZeros().scale() <= 0) {
                // The fraction is all zeros here, so truncating loses nothing: 5.00 becomes 5 and
                // 1E+3 becomes 1000 with scale 0.
                Num(decimal.setScale(0, RoundingMode.DOWN), integral = true)
            } else {
                // Rounds to 16 significant digits, half-even, so 2/3 becomes 0.6666666666666667.
                Num(decimal.round(MathContext.DECIMAL64), integral = false)
            }

        // The spellings callers use for the members above.
        val factory: Factory get() = this
        val TRUE: Bool get() = trueValue
        val FALSE: Bool get() = falseValue
        fun trueValue(): Bool = trueValue
        fun falseValue(): Bool = falseValue
        fun fromInt(i: Int) = fromLong(i.toLong())
        fun ofInt(i: Int) = fromLong(i.toLong())
        fun number(decimal: BigDecimal) = fromDecimal(decimal)
        fun num(l: Long) = fromLong(l)
        fun num(i: Int) = fromLong(i.toLong())
        fun num(decimal: BigDecimal) = fromDecimal(decimal)
        fun unit(): Value = NothingValue

        /** No value: what a call or a body without `return` gives. */
        val Nothing: Value get() = NothingValue
        val None: Value get() = NothingValue
        val Empty: Value get() = NothingValue

        /** Rust's `None` and JavaScript's `undefined` are null. */
        val NoneVal: Value get() = NullValue
        val Undefined: Value get() = NullValue
    }
}
