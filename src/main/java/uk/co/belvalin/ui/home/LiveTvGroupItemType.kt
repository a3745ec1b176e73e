package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup

/**
 * Content-type lookup for the custom group list; every item shares the same null type.
 */
internal class LiveTvGroupItemType(
    private val items: List<BelvaLinChannelGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items get no content type; the lookup only checks the index.
        items[index]
        // Null puts all rows in one reuse pool.
        return null
    }
}
