/*
 * Sums items up to the first negative one, then discounts the sum, auditing each amount through a
 * recursive countdown.
 */
package shop

class Pricing {
    fun total(items: List<Int>): Int {
        var sum = 0
        for (item in items) {
            if (item < 0) break
            sum += item
        }
        return sum
    }

    fun discount(amount: Int, coupon: String): Int {
        try {
            if (coupon.isEmpty()) return amount
            return amount - 5
        } finally {
            // Runs after either return, so audit is reached even when the coupon is empty.
            audit(amount)
        }
    }

    fun audit(amount: Int): Int = countdown(amount)

    fun countdown(n: Int): Int {
        if (n <= 0) return 0
        return countdown(n - 1)
    }
}
