/**
 * Small functions for when arms, fold, a try expression, and postfix increment with bitwise
 * and/or: bumped(5) gives 500 + (6 and 6)*10 + (6 or 1) = 567.
 */
fun size(x: Any?): String? = when (x) {
    in 1..9 -> "small"
    null -> null
    is String -> "text"
    !in 0..100 -> "far"
    else -> "mid"
}

fun joined(xs: List<Int>): String {
    val sum = xs.fold(10) { acc, v -> acc + v }
    return xs.joinToString(separator = "-") + " " + sum
}

fun parsed(s: String): Int = try { Integer.parseInt(s) } catch (e: NumberFormatException) { 0 }

fun bumped(n: Int): Int {
    var i = n
    val old = i++
    return old * 100 + (i and 6) * 10 + (i or 1)
}
