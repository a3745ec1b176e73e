/*
 * Looks up items[index] and passes it to the content-type lambda, so an index outside items
 * throws.
 */
package uk.co.belvalin.ui.home

/**
 * Maps a list index to the content type of the item there.
 */
internal class ChannelGroupMemberItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
