/*
 * Evaluates a named higher-order collection call over already-evaluated items by running the
 * callback bundle through the context's evaluator, with the branch picked by `ctx.name`. Predicate
 * branches turn any Unknown callback result into an Unknown for the whole call, while map and
 * reduce return the first Unknown result itself. It returns null when the name is not listed, or
 * when sort, min/max or sum keys are not all of one supported type. `startValue` is read only by
 * reduce and fold.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

internal object CollectionCallEvaluator {

    /**
     * `ctx` supplies the call name, the evaluator and error raising; a non-empty `startValue`
     * seeds reduce/fold with its first element.
     */
    fun evaluate(
        ctx: CallContext,
        items: List<Value>,
        callback: Value.Bundle,
        startValue: List<Value>,
    ): Value? {
        val evaluator = ctx.evaluator

        // call(arg...) applies the callback to a list of argument values;
        // truth(result) reads a callback result as a Boolean, or null when it is unknown.
        fun call(vararg args: Value): Value = evaluator.callBundle(callback, args.toList())
        fun truth(cond: Value): Boolean? = if (cond is Value.Unknown) null else evaluator.isTruthy(cond)

        // Shared message for every predicate branch that meets a callback result it cannot decide.
        val why = "the callback `${callback.label}` is not decided for every item"
        return when (ctx.name) {
            "any", "some" -> {
                for (el in items) {
                    // Stops at the first true item without calling the callback on later ones, but
                    // an Unknown met earlier wins: with items [a, b], an Unknown for a gives
                    // Unknown even if b is true.
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (c) return Value.factory.trueValue
                }
                // An empty list gives false here, while all and none give true.
                Value.factory.falseValue
            }

            "all", "every" -> {
                for (el in items) {
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (!c) return Value.factory.falseValue
                }
                Value.factory.trueValue
            }

            "none" -> {
                for (el in items) {
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (c) return Value.factory.falseValue
                }
                Value.factory.trueValue
            }

            "find", "detect", "first", "firstOrNull" -> {
                for (el in items) {
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (c) return el
                }
                // Only `first` raises when nothing matches; the other names fall through to
                // NullValue.
                if (ctx.name == "first") ctx.throwError("NoSuchElementException", "No element matches the predicate.")
                Value.NullValue
            }

            "filter", "filterNot", "retain", "reject" -> {
                // The `return` inside `map` leaves `evaluate` itself, so a single Unknown anywhere
                // discards the whole filter, even for items that would be dropped.
                val truths = items.map { truth(call(it)) ?: return Value.Unknown(why, null) }
                // filterNot and reject keep the items whose predicate is false.
                val wanted = ctx.name != "filterNot" && ctx.name != "reject"
                Value.Arr(items.filterIndexed { i, _ -> truths[i] == wanted }.toMutableList())
            }

            "takeWhile", "take_while" -> {
                val kept = mutableListOf<Value>()
                for (el in items) {
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    // Items after the first false are never passed to the callback.
                    if (!c) break
                    kept.add(el)
                }
                Value.Arr(kept)
            }

            "dropWhile", "skip_while" -> {
                val kept = mutableListOf<Value>()
                // After the first failing item, the rest are copied without calling the callback:
                // with x < 2 over [1, 2, 1] the result is [2, 1].
                var dropping = true
                for (el in items) {
                    if (dropping) {
                        val c = truth(call(el)) ?: return Value.Unknown(why, null)
                        if (!c) {
                            dropping = false
                            kept.add(el)
                        }
                    } else kept.add(el)
                }
                Value.Arr(kept)
            }

            "count" -> {
                var n = 0L
                for (el in items) {
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (c) n++
                }
                Value.factory.fromLong(n)
            }

            "map", "mapNotNull", "flatMap", "flat_map" -> {
                // The callback receives the index as a second argument, and it runs on every item
                // before the Unknown check, so later items are still called after an Unknown.
                val mapped = items.mapIndexed { i, el -> call(el, Value.factory.fromLong(i.toLong())) }
                val firstUnknown = mapped.firstOrNull { it is Value.Unknown }
                if (firstUnknown != null) return firstUnknown
                val out = when (ctx.name) {
                    "mapNotNull" -> mapped.filter { it != Value.NullValue }
                    "flatMap", "flat_map" -> mapped.flatMap { r -> (r as? Value.Arr)?.items ?: listOf(r) }
                    else -> mapped
                }
                Value.Arr(out.toMutableList())
            }

            "reduce", "fold" -> {
                // With a start value every item is folded, so fold 0 over [1, 2] calls (0, 1) then
                // (1, 2); without one the first item is the seed, so a one-item reduce returns it
                // without any call.
                val start = startValue.firstOrNull() ?: items.firstOrNull()
                    ?: return Value.Unknown("reducing an empty list with no start value", null)
                val rest = if (startValue.isNotEmpty()) items else items.drop(1)
                var acc = start
                for (el in rest) {
                    acc = call(acc, el)
                    if (acc is Value.Unknown) return acc
                }
                acc
            }

            "sortedBy", "sortedByDescending", "sortBy", "sort_by_key" -> {
                // An empty list passes the `all` check and yields an empty array; mixed or Unknown
                // keys give null.
                val keys = items.map { call(it) }
                val sortedItems = when {
                    keys.all { it is Value.Num } ->
                        items.zip(keys).sortedWith(Comparator { x, y ->
                            compareValues((x.second as Value.Num).v, (y.second as Value.Num).v)
                        }).map { it.first }
                    keys.all { it is Value.Str } ->
                        items.zip(keys).sortedWith(Comparator { x, y ->
                            compareValues((x.second as Value.Str).s, (y.second as Value.Str).s)
                        }).map { it.first }
                    else -> return null
                }
                // Reversing a stable ascending sort puts items with equal keys in reverse input
                // order.
                val ordered = if (ctx.name.endsWith("Descending")) sortedItems.reversed() else sortedItems
                Value.Arr(ordered.toMutableList())
            }

            "maxBy", "maxByOrNull", "max_by_key", "minBy", "minByOrNull", "min_by_key" -> {
                val pairs = items.map { el -> el to call(el) }
                // An empty list gives NullValue for every name here, not only the OrNull forms.
                if (pairs.isEmpty()) return Value.NullValue
                if (pairs.any { it.second !is Value.Num }) return null
                var best = pairs[0]
                for (cand in pairs.drop(1)) {
                    val cmp = ((best.second as Value.Num).v).compareTo((cand.second as Value.Num).v)
                    // The strict comparison keeps the earliest item among ties: max keys [3, 5, 5]
                    // select the second item.
                    val take = if (ctx.name.startsWith("max")) cmp < 0 else cmp > 0
                    if (take) best = cand
                }
                best.first
            }

            "sumOf" -> {
                val mapped = items.map { call(it) }
                if (!mapped.all { it is Value.Num }) return null
                var sum = java.math.BigDecimal.ZERO
                for (v in mapped) sum = sum.add((v as Value.Num).v)
                // The result is integral only when every term is; an empty list gives an integral
                // zero.
                Value.Num(sum, mapped.all { (it as Value.Num).integral })
            }

            // Side-effecting iteration: applies the closure to each item and
            // discards the result. `onEach` passes the list through; the others return NothingValue.
            "forEach", "for_each", "each", "forEachIndexed", "onEach" -> {
                // Callback results, including Unknown, are discarded.
                // Kotlin's forEachIndexed takes the index first.
                for ((i, el) in items.withIndex()) Value.factory.fromLong(i.toLong()).let { ix -> if (ctx.name == "forEachIndexed") call(ix, el) else call(el, ix) }
                if (ctx.name == "onEach") Value.Arr(items.toMutableList()) else Value.NothingValue
            }

            // Index of the first item matching the predicate (or -1; NullValue for `position`).
            "indexOfFirst", "position", "findIndex" -> {
                for ((i, el) in items.withIndex()) {
                    // An Unknown before the first match makes the result Unknown rather than an
                    // index.
                    val c = truth(call(el)) ?: return Value.Unknown(why, null)
                    if (c) return Value.factory.fromLong(i.toLong())
                }
                if (ctx.name == "position") Value.NullValue else Value.factory.fromLong(-1)
            }

            else -> null
        }
    }
}
