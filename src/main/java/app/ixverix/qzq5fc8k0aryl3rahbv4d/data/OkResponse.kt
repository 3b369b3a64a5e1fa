/*
 * Serializable reply flag; ok is false when the field is absent.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = false)
