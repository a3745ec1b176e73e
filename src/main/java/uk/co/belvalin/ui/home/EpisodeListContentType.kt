package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpisode

class EpisodeListContentType(
    private val items: List<XtreamEpisode>,
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index, as the key lookup would.
     */
    override fun invoke(index: Int): Any? {
        // No content type is used; the item is still looked up for the index.
        items[index]
        return null
    }
}
