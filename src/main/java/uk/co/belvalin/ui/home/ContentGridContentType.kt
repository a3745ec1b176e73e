/*
 * Turns a grid index into the content type of the item at that index.
 */
package uk.co.belvalin.ui.home

private class ContentGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
