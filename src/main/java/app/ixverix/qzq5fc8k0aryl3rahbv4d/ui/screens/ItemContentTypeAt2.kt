/*
 * Resolves a numeric index to the content type of that item; a Double 3.7 reads index 3.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemContentTypeAt2(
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
