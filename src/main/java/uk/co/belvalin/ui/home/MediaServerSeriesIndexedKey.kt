/*
 * Builds each key from both the position and the season at that position in items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerSeason

class MediaServerSeriesIndexedKey(
    private val key: (Int, MediaServerSeason) -> Any,
    private val items: List<MediaServerSeason>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
