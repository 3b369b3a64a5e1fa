/*
 * Serializable order-status enum whose from parses raw strings by exact constant name.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    waiting, claimed, onTheWay, delivered, cancelled;

    companion object {
        /**
         * Null or unmatched input, such as "Delivered" with a capital, falls back to waiting.
         */
        fun from(raw: String?): OrderStatus =
            entries.firstOrNull { it.name == raw } ?: waiting
    }
}
