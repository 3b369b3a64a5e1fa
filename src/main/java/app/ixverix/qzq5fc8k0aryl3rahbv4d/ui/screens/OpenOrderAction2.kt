/*
 * Turns an order plus callback into a no-argument action that reports the order's id.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order

internal class OpenOrderAction2(
    private val onOpenOrder: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onOpenOrder(order.id)
    }
}
