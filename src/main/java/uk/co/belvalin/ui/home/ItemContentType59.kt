package uk.co.belvalin.ui.home

/**
 * Maps a list index to the content type of the item there.
 */
internal class ItemContentType59(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p0: Int) = contentType.invoke(items[p0])
}
