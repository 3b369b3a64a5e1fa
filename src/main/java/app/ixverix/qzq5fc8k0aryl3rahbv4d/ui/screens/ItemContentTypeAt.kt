/*
 * Turns a numeric position into contentType(items[position]); 2L reads index 2, and out-of-range
 * indices throw.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemContentTypeAt(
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
