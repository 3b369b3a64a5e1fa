/*
 * Holds an order and callback; invoking it passes that order's id to the callback.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order

internal class OpenOrderAction3(
    private val onOpenOrder: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onOpenOrder(order.id)
    }
}
