/*
 * Click callback that passes its fixed episode to onPlayEpisode when invoked.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpisode

internal class EpisodeListPlayClick(
    private val onPlayEpisode: (XtreamEpisode) -> Unit,
    private val episode: XtreamEpisode,
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
