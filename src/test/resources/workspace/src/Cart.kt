/*
 * Totals items through Prices, halving the sum with integer division when the coupon is HALF.
 */
package shop

class Cart(private val prices: Prices) {
    fun total(items: List<String>, coupon: String?): Int {
        var sum = 0
        for (item in items) {
            sum += prices.priceOf(item)
        }
        if (coupon == "HALF") {
            sum /= 2
        }
        return sum
    }
}
