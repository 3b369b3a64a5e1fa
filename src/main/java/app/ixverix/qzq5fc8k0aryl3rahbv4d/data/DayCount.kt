/*
 * Serializable pair of an integer day and its count; both fields must be present when decoded.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class DayCount(
    val day: Int,
    val count: Int,
)
