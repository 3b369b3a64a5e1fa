/*
 * Serializable order line pairing a quantity with a name; missing fields decode to zero and empty.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    val qty: Int = 0,
    val name: String = "",
)
