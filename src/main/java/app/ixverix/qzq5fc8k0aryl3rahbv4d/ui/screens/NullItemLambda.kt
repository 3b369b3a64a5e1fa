package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

/**
 * A one-argument function that ignores its input and always returns null.
 */
object NullItemLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
