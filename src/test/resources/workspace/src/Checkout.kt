/*
 * Prices an item by its name length; checkout reports what Cart.total returns.
 */
package shop

class Prices {
    fun priceOf(item: String): Int = item.length
}

fun checkout(cart: Cart, items: List<String>): String {
    val due = cart.total(items, null)
    return "Pay $due"
}
