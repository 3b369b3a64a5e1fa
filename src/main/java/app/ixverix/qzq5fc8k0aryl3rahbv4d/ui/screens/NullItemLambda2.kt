package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

/**
 * Accepts any argument, including null, and always produces null as its result.
 */
object NullItemLambda2 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
