/*
 * Serializable body holding one error message; a missing error field decodes as an empty string.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val error: String = "",
)
