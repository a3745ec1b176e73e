package uk.co.belvalin.ui.home

/**
 * Content type comes from the item at the given index; out of range throws.
 */
internal class ItemContentType67(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p0: Int): Any? = contentType.invoke(items[p0])
}
