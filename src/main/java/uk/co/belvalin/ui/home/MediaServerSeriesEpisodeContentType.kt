/*
 * Turns a per-episode content-type function into a per-index one by reading the episode at that
 * index from items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerEpisode

class MediaServerSeriesEpisodeContentType(
    private val contentType: (MediaServerEpisode) -> Any?,
    private val items: List<MediaServerEpisode>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
