/*
 * Casts the argument to Number, truncates it to Int, and returns contentType for that list entry.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemContentTypeAt3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
