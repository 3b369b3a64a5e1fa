/*
 * Serializable list of orders with an optional shift message, defaulting to empty and null.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val orders: List<Order> = emptyList(),
    val shiftMessage: String? = null,
)
