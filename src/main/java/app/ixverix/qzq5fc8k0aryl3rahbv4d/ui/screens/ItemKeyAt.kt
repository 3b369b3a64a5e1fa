/*
 * Maps a numeric position to key(items[position]); a Double 1.9 truncates to index 1.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

class ItemKeyAt(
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
