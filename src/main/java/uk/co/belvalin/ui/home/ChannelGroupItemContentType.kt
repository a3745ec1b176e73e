/*
 * Turns a per-item content-type lambda into a per-index one by passing items[index] to it.
 */
package uk.co.belvalin.ui.home

/**
 * Content type comes from the item at the given index; out of range throws.
 */
internal class ChannelGroupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
