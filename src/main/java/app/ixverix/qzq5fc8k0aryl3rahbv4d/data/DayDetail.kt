/*
 * Serializable wrapper around a list of orders; a missing orders field decodes as an empty list.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class DayDetail(
    val orders: List<Order> = emptyList(),
)
