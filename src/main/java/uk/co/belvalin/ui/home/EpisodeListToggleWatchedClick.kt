/*
 * Click callback that passes its fixed episode to onToggleEpisodeWatched when invoked, for the
 * card's watched toggle.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpisode

internal class EpisodeListToggleWatchedClick(
    private val onToggleEpisodeWatched: (XtreamEpisode) -> Unit,
    private val episode: XtreamEpisode,
) : () -> Unit {
    override fun invoke() {
        onToggleEpisodeWatched(episode)
    }
}
