/*
 * Resolves a numeric index to the key of that list item; 2L reads index 2.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
