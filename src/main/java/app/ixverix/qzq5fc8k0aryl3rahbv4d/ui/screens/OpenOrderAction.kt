/*
 * Wraps an order and a callback as a no-argument action passing the order's id.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order

internal class OpenOrderAction(
    private val onOpenOrder: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onOpenOrder(order.id)
    }
}
