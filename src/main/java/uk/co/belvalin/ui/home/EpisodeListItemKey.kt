/*
 * Turns a per-episode key function into an index-only key lookup over items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpisode

class EpisodeListItemKey(
    private val key: (Int, XtreamEpisode) -> Any,
    private val items: List<XtreamEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
