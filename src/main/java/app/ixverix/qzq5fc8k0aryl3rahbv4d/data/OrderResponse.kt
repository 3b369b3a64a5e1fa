/*
 * Serializable wrapper around one Order; with no default, the order field must be present.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val order: Order,
)
