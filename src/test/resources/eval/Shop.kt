/**
 * Top-level functions with continue, break, labelled continue, when, elvis, try as an expression,
 * division and an object call. For example, total([50, 200, 60], 100) skips 200 and sums to 110,
 * which discount lowers to 100. pairs(3) counts only b below a, giving 0+1+2 = 3.
 */
fun total(prices: List<Int>, limit: Int): Int {
    var sum = 0
    for (p in prices) {
        if (p > limit) continue
        sum += p
    }
    return discount(maxOf(sum, 0))
}

fun discount(amount: Int): Int = if (amount > 100) amount - 10 else amount

fun grade(score: Int?): String {
    val s = score ?: 0
    return when {
        s >= 90 -> "A"
        s / 2 == 32 -> "B"
        else -> "C"
    }
}

fun firstBig(xs: List<Int>): Int {
    var found = -1
    for (x in xs) {
        if (x > 10) {
            found = x
            break
        }
    }
    return found
}

fun half(n: Int): Int = 10 / n

fun toNum(s: String): Int {
    return try {
        s.toInt()
    } catch (e: NumberFormatException) {
        -1
    }
}

fun pairs(n: Int): Int {
    var count = 0
    outer@ for (a in 1..n) {
        for (b in 1..n) {
            if (b == a) continue@outer
            count++
        }
    }
    return count
}

object Rates {
    fun rate(kind: String): Int = if (kind == "a") 5 else 1
}

fun price(qty: Int): Int = Rates.rate("a") * qty
