/*
 * Serializable courier profile: every field except id has a default, so payloads that omit those
 * fields still decode.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class CourierAccount(
    val id: String,
    val name: String = "",
    val phone: String = "",
    val shiftStart: String? = null,
    val shiftEnd: String? = null,
    val offDays: List<Int>? = null,
    val isManager: Boolean? = null,
    val isReview: Boolean? = null,
)
