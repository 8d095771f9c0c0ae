/*
 * Places an order by totalling and discounting prices through Pricing, then takes one of three
 * branches by price: free at zero or below, a Gateway charge above 1000, or otherwise a grade.
 */
package shop

import payments.Gateway

class Checkout(private val pricing: Pricing) {
    private val gateway: Gateway = Gateway()

    fun placeOrder(items: List<Int>, coupon: String): String {
        val total = pricing.total(items)
        val price = pricing.discount(total, coupon)
        if (price <= 0) {
            return "free"
        } else if (price > 1000) {
            gateway.charge(price)
            return "large"
        } else {
            return grade(price)
        }
    }

    fun grade(price: Int): String = when {
        // A block arm whose last expression, label, is its value.
        price > 100 -> {
            val label = "high"
            label
        }
        price > 10 -> "mid"
        else -> "low"
    }
}
