package walkthrough

import com.altatix.walkthrough.eval.Value

class CallContext(
    val evaluator: Interpreter,
    val receiver: Value?,
    val name: String,
    val args: List<Value>,
    val node: SyntaxNode,
) {
    /**
     * Out-of-range indexes yield null instead of throwing.
     */
    val firstArg: Value? get() = args.getOrNull(0)

    fun arg(i: Int): Value? = args.getOrNull(i)

    fun strArg(i: Int = 0): String? = (arg(i) as? Value.Str)?.s

    /**
     * BigDecimal.toInt drops any fraction and keeps only the low 32 bits of large values.
     */
    fun intArg(i: Int = 0): Int? = (arg(i) as? Value.Num)?.v?.toInt()

    fun numArg(i: Int = 0): Value.Num? = arg(i) as? Value.Num

    fun bodyArg(i: Int = 0): Value.Bundle? = arg(i) as? Value.Bundle

    // The spellings the registries use for the getters above. `arg()` and `getArg()` without an
    // index read the first argument as text; `getArg(i)` is `arg(i)`.
    fun getNumArg(i: Int = 0) = numArg(i)
    fun getIntArg(i: Int = 0) = intArg(i)
    fun getStringArg(i: Int = 0) = strArg(i)
    fun stringArg(i: Int = 0) = strArg(i)
    fun getStrArg(i: Int = 0) = strArg(i)
    fun arg(): String? = strArg()
    fun getArg(): String? = strArg()
    fun getArg(i: Int): Value? = arg(i)
    fun getBundleArg(i: Int = 0) = bodyArg(i)

    /**
     * These casts are unchecked and throw if the receiver is of another kind.
     */
    val numReceiver: Value.Num get() = receiver as Value.Num
    val objReceiver: Value.Obj get() = receiver as Value.Obj
    val strReceiver: String get() = (receiver as Value.Str).s
    // The handlers that add and remove change the receiver's own list.
    val arrReceiver: MutableList<Value> get() = (receiver as Value.Arr).items as MutableList<Value>

    /**
     * Never returns normally.
     */
    fun fail(type: String, message: String): Nothing {
        evaluator.raise(makeError(type, message), node)
    }

    fun throwError(type: String, message: String): Nothing = fail(type, message)
}
