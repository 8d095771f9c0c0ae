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

    /**
     * These casts are unchecked and throw if the receiver is of another kind.
     */
    val numReceiver: Value.Num get() = receiver as Value.Num
    val objReceiver: Value.Obj get() = receiver as Value.Obj
    val strReceiver: String get() = (receiver as Value.Str).s
    val arrReceiver: List<Value> get() = (receiver as Value.Arr).items

    /**
     * Never returns normally.
     */
    fun fail(type: String, message: String): Nothing {
        evaluator.throwValue(makeError(type, message), node)
    }
}
