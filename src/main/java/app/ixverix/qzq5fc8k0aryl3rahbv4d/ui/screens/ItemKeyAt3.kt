/*
 * Casts the argument to Number, truncates it to Int, then applies key to that item.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemKeyAt3(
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
