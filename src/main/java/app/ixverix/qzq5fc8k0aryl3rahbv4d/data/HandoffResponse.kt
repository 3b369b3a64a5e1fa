/*
 * Decodes a handoff reply, and any missing field falls back to false or an empty string.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoffResponse(val ok: Boolean = false, val orderId: String = "", val token: String = "")
