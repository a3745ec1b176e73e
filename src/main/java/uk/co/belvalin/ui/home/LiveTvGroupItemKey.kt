/*
 * Turns a list index into a lazy-list key by passing it, with its group, to key.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup

internal class LiveTvGroupItemKey(
    private val key: (Int, BelvaLinChannelGroup) -> Any,
    private val items: List<BelvaLinChannelGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
