/*
 * Turns a per-episode key function into a per-index one; an index outside items throws.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerEpisode

class MediaServerSeriesEpisodeKey(
    private val key: (MediaServerEpisode) -> Any,
    private val items: List<MediaServerEpisode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
