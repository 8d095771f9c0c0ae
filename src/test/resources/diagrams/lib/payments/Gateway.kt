/*
 * Charges by handing the amount to Ledger, which accepts only positive amounts.
 */
package payments

class Gateway {
    fun charge(amount: Int): Boolean {
        return send(amount)
    }

    private fun send(amount: Int): Boolean = Ledger().record(amount)
}
