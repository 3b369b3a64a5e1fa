/*
 * Decodes a login reply, and both token and courier are required because neither has a default.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val token: String, val courier: CourierAccount)
