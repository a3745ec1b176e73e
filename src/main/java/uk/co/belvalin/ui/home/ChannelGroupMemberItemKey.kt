/*
 * Looks up items[index] and passes it to the key lambda, so an index outside items throws.
 */
package uk.co.belvalin.ui.home

/**
 * Maps a list index to the key computed from the item at that index.
 */
internal class ChannelGroupMemberItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
