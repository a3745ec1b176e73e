package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerSeason

/**
 * Content-type lookup for season rows that answers null for every index in range.
 */
class MediaServerSeriesIndexedContentType(
    private val items: List<MediaServerSeason>
) : (Int) -> Any? {
    // Every season shares one content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Indexing here keeps an out-of-range index throwing, even though the result is discarded.
        items[index]
        return null
    }
}
