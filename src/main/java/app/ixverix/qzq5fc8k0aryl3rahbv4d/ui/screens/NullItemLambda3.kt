package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

/**
 * Function object whose result is always null, whatever argument it receives.
 */
object NullItemLambda3 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
