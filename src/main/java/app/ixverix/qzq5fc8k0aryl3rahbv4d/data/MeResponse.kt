/*
 * Decodes a reply that holds only the courier account, which is required with no default.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val courier: CourierAccount)
