/*
 * Exception type that carries a numeric status alongside its message.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

class BackendError(val status: Int, message: String) : Exception(message)
