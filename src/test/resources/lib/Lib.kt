/**
 * `need` fails through require unless x is positive; indexSum adds positions: three elements give
 * 0+1+2 = 3.
 */
fun need(x: Int): Int {
    require(x > 0) { "x must be positive" }
    return listOf(x, 1).first { it > 1 }
}

fun indexSum(xs: List<Int>): Int {
    var s = 0
    xs.forEachIndexed { i, x -> s += i }
    return s
}
