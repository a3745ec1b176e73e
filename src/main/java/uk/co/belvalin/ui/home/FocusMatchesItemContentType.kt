/*
 * Maps a list index to the content type of that item.
 */
package uk.co.belvalin.ui.home

internal class FocusMatchesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
