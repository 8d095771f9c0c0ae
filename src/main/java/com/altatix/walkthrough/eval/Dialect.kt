package com.altatix.walkthrough.eval

import walkthrough.BuiltinHandlers
import walkthrough.DispatchRegistry
import walkthrough.GoStatementEvaluator
import walkthrough.GoStdlib
import walkthrough.HandlerRegistry
import walkthrough.JavaSyntaxRules
import walkthrough.JsBuiltins
import walkthrough.JsGlobals
import walkthrough.KotlinNodeEvaluator
import walkthrough.KotlinStdlibModule
import walkthrough.PyBuiltins
import walkthrough.RustBuiltins
import walkthrough.RustEvaluator
import walkthrough.makeError

/**
 * A language's slice of dispatch, in one place. A [Dialect] chooses which way of meaning each
 * construct belongs to.
 *
 * Two surfaces. [syntax] is the language's syntax handlers; [library] is the language's
 * library as dispatch handlers.
 *
 * The loose rules a language applies live here too: [looseTruth] widens truthiness past
 * Boolean (Python and JS), [emptyIsFalse] narrows it further (Python only).
 */
enum class Dialect {
    KOTLIN {
        override val syntax: HandlerRegistry = KotlinNodeEvaluator
        override val library: DispatchRegistry = KotlinStdlibModule
    },
    JAVA {
        override val syntax: HandlerRegistry = JavaSyntaxRules
        // Java reuses Kotlin's library and every default rule, so only its syntax handlers differ
        // from Kotlin.
        override val library: DispatchRegistry = KotlinStdlibModule
    },
    JS {
        override val syntax: HandlerRegistry = JsGlobals
        override val library: DispatchRegistry = JsBuiltins
        override val looseTruth = true
        override val integerDivision = false
        override val nullArithmeticThrows = false
        override val primitivesAreInstances = false
        override fun nullError(name: String): Value.Obj =
            makeError("TypeError", "Cannot read properties of null (reading '$name')")
        // Callers must accept null here and carry on instead of throwing.
        override fun divideByZero(): Value.Obj? = null // JS: dividing by zero is not an error
    },
    PYTHON {
        override val syntax: HandlerRegistry = BuiltinHandlers
        override val library: DispatchRegistry = PyBuiltins
        override val looseTruth = true
        override val emptyIsFalse = true
        // Off here, `7 / 2` is not truncated to 3 between integers.
        override val integerDivision = false
        override val plusJoinsAnything = false
        // With a list of length 3, `a[-1]` reads index 2 and `a[-3]` reads index 0.
        override val negativeIndexes = true
        override val indexError = "IndexError"
        override fun nullError(name: String): Value.Obj = makeError("AttributeError", "'NoneType' object has no attribute '$name'")
        override fun divideByZero(): Value.Obj = makeError("ZeroDivisionError", "division by zero")
    },
    /**
     * Go keeps the defaults: integer division truncates, null arithmetic throws, and an empty
     * container is true.
     */
    GO {
        override val syntax: HandlerRegistry = GoStatementEvaluator
        override val library: DispatchRegistry = GoStdlib
        override fun nullError(name: String): Value.Obj = makeError("runtime.Error", "invalid memory address or nil pointer dereference (reading $name)")
        override fun divideByZero(): Value.Obj = makeError("runtime.Error", "integer divide by zero")
    },
    RUST {
        override val syntax: HandlerRegistry = RustEvaluator
        override val library: DispatchRegistry = RustBuiltins
        override val rangeIncludesEnd = false // `1..5` drops the 5
        override fun nullError(name: String): Value.Obj = makeError("panic", "reading `$name` on None")
        override fun divideByZero(): Value.Obj = makeError("panic", "attempt to divide by zero")
    };

    /**
     * Every constant must supply both registries; the rule flags below fall back to Kotlin's
     * behaviour.
     */
    internal abstract val syntax: HandlerRegistry
    internal abstract val library: DispatchRegistry

    /**
     * Truthiness, widened past Boolean. Off, only a Boolean has a truth value. On, everything
     * does: numbers by sign, strings and lists by emptiness.
     */
    internal open val looseTruth: Boolean get() = false

    /** Empty is false (Python). Off, every container is true. */
    internal open val emptyIsFalse: Boolean get() = false

    /** `/` truncates between two integers. Off in JS and Python. */
    internal open val integerDivision: Boolean get() = true

    /** `a..b` includes the end. Off, the interval stops short (Rust's `1..5`). */
    internal open val rangeIncludesEnd: Boolean get() = true

    /** `+` joins whatever meets a string. Off in Python. */
    internal open val plusJoinsAnything: Boolean get() = true

    /** Arithmetic on null throws. Off in JS. */
    internal open val nullArithmeticThrows: Boolean get() = true

    /** `3 is Int` is true: a primitive is an instance of itself. Off in JS. */
    internal open val primitivesAreInstances: Boolean get() = true

    /** `a[-1]` counts from the end (Python). Off, a negative index is out of range. */
    internal open val negativeIndexes: Boolean get() = false

    /** The error a bad index throws. Kotlin: IndexOutOfBounds. Python: IndexError. */
    internal open val indexError: String get() = "IndexOutOfBoundsException"

    /** The error thrown when a member is read on null (or None). Each language names it in its own voice. */
    internal open fun nullError(name: String): Value.Obj =
        makeError("NullPointerException", "reading `$name` on null")

    /** The error thrown by `n / 0`, or null where the language raises none (JS). */
    internal open fun divideByZero(): Value.Obj? = makeError("ArithmeticException", "/ by zero")

    /**
     * Conditions, loops and the ternary ask a language for truth here instead of arriving at a
     * Boolean. [Value.Unknown] comes back as null and each caller defers in its own way. Without
     * [looseTruth], anything but a Boolean is null too.
     */
    internal fun truthy(v: Value): Boolean? = when (v) {
        is Value.Bool -> v.b
        is Value.Unknown -> null
        else -> if (!looseTruth) null else when {
            // Under looseTruth, null and nothing are false rather than undecided.
            v == Value.NullValue || v == Value.NothingValue -> false
            // Zero is false whatever its sign; any other number is true.
            v is Value.Num -> v.v.signum() != 0
            // Only the empty string is false; "0" and "false" are true.
            v is Value.Str -> v.s.length > 0
            // With emptyIsFalse off (JS), an empty list is still true; only Python makes `[]`
            // false.
            v is Value.Arr -> !emptyIsFalse || v.items.isNotEmpty()
            // An object carrying a type stays true even with no fields, so under emptyIsFalse only
            // an untyped empty object (a Python dict) is false.
            v is Value.Obj -> !emptyIsFalse || v.fields.isNotEmpty() || v.type != null
            else -> true
        }
    }
}
