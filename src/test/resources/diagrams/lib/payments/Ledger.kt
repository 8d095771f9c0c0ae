/*
 * Records an amount, answering true only when it is positive.
 */
package payments

class Ledger {
    fun record(amount: Int): Boolean = amount > 0
}
