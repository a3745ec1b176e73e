/*
 * Renders one episode poster card for a lazy list index, looking the episode up in items and its
 * saved progress in episodeProgressById by episode id. The subtitle, watched flag and progress bar
 * all come from that progress entry. Click, toggle-watched and focus behaviour are handed to small
 * callable classes that forward to the supplied callbacks.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.XtreamEpisode

class EpisodeListItemContent(
    private val items: List<XtreamEpisode>,
    private val episodeProgressById: Map<String, BelvaLinSeriesPlaybackEntry>,
    private val onPlayEpisode: (XtreamEpisode) -> Unit,
    private val upFocusRequester: FocusRequester?,
    private val onToggleEpisodeWatched: (XtreamEpisode) -> Unit,
) {
    @Composable
    operator fun invoke(
        lazyScope: LazyItemScope,
        index: Int,
    ) {
        val episode = items[index]
        val progress = episodeProgressById[episode.id]
        val label = "${episode.episodeNumber}. ${episode.title}"
        // Remembered per callback and episode, so recomposition reuses the same click object until
        // either of them changes.
        val onClick = remember(onPlayEpisode, episode) {
            EpisodeListPlayClick(onPlayEpisode, episode)
        }
        val modifier = Modifier
            .width(218.dp)
            .focusProperties(remember(upFocusRequester) { EpisodeListFocusUp(upFocusRequester) })
        BelvaLinPosterCard(
            title = label,
            imageUrl = episode.imageUrl,
            onClick = onClick,
            modifier = modifier,
            subtitle = when {
                // Watched wins over resume, and a resume label needs positionMs above zero;
                // otherwise duration and rating are joined, so "45m" and "7.5" give "45m · ★ 7.5",
                // and both null give an empty string.
                progress?.watched == true -> "Watched"
                progress != null && progress.positionMs > 0L -> "Resume ${formatEpisodeResumeTime(progress.positionMs)}"
                else -> listOfNotNull(
                    episode.duration,
                    episode.rating?.let { "\u2605 $it" },
                ).joinToString(" \u00b7 ")
            },
            watched = progress?.watched == true,
            progressFraction = progress?.progressFraction ?: 0f,
            titleMaxLines = 2,
            onToggleWatched = remember(onToggleEpisodeWatched, episode) {
                EpisodeListToggleWatchedClick(onToggleEpisodeWatched, episode)
            },
        )
    }
}
