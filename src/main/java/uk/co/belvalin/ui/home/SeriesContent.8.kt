package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeason
import uk.co.belvalin.data.iptv.XtreamSeriesDetails

@Composable
private fun EpisodeList(
    season: XtreamSeason?,
    episodeProgressById: Map<String, BelvaLinSeriesPlaybackEntry>,
    onPlayEpisode: (XtreamEpisode) -> Unit,
    onToggleEpisodeWatched: (XtreamEpisode) -> Unit,
    upFocusRequester: FocusRequester? = null,
) {
    // Nothing is drawn while no season is selected.
    val activeSeason = season ?: return

    Column(modifier = Modifier.fillMaxSize()) {
        // ── Season header ───────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = activeSeason.name,
                color = primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "${activeSeason.episodes.size} episodes",
                color = secondaryText,
                fontSize = 10.sp,
            )
        }

        // ── Episode rail ────────────────────────────────────────────
        key(activeSeason.number) {
            // Remembered so LazyRow gets the same content lambda across recompositions; any
            // captured input changing rebuilds it, and the key on season number drops remembered
            // state when the season changes.
            val episodeListContent = remember<LazyListScope.() -> Unit>(
                activeSeason,
                episodeProgressById,
                onPlayEpisode,
                upFocusRequester,
                onToggleEpisodeWatched,
            ) {
                {
                    val episodes = activeSeason.episodes
                    // Items are keyed by episode id, so ids must be unique within a season or
                    // LazyRow will fail.
                    itemsIndexed(episodes, key = { _, episode -> episode.id }) { index, episode ->
                        val episodeProgressEntry = episodeProgressById[episode.id]
                        val episodeProgressMs = episodeProgressEntry?.positionMs ?: 0L
                        // An entry counts as watched when flagged or when position reaches 90% of
                        // a known duration, e.g. 54,000 ms of 60,000 ms.
                        val isEpisodeWatched = episodeProgressEntry?.let { entry ->
                            entry.watched || (entry.durationMs > 0 && entry.positionMs >= entry.durationMs * 0.9f)
                        } ?: false
                        // Watched episodes show no partial bar; a zero or unknown duration also
                        // gives 0 instead of dividing by zero.
                        val episodeProgressFraction = if (!isEpisodeWatched) {
                            episodeProgressEntry?.let { entry ->
                                if (entry.durationMs > 0) {
                                    entry.positionMs.toFloat() / entry.durationMs.toFloat()
                                } else {
                                    0f
                                }
                            } ?: 0f
                        } else {
                            0f
                        }
                        // Only the first card takes the external focus requester, and pressing up
                        // from it is cancelled so focus cannot leave the rail upward.
                        val extraModifier = if (index == 0 && upFocusRequester != null) {
                            Modifier
                                .focusRequester(upFocusRequester)
                                .focusProperties { up = FocusRequester.Cancel }
                        } else {
                            Modifier
                        }
                        BelvaLinEpisodeRailCard(
                            episode = episode,
                            progress = episodeProgressFraction,
                            watched = isEpisodeWatched,
                            onClick = { onPlayEpisode(episode) },
                            onToggleWatched = { onToggleEpisodeWatched(episode) },
                            modifier = extraModifier,
                        )
                    }
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(3.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                content = episodeListContent,
            )
        }
    }
}

private fun findNextEpisode(details: XtreamSeriesDetails?, currentEpisode: XtreamEpisode): XtreamEpisode? {
    if (details == null) return null
    val seasons = details.seasons ?: return null
    val sortedSeasons = seasons.sortedBy { it.number }
    val allEpisodes = mutableListOf<XtreamEpisode>()
    for (season in sortedSeasons) {
        allEpisodes.addAll(season.episodes.sortedBy { it.episodeNumber })
    }
    // Seasons and episodes are flattened in number order, so the next episode may be the first of
    // the following season.
    val currentIndex = allEpisodes.indexOfFirst { it.id == currentEpisode.id }
    // Returns null when the episode is not found or is the last one overall.
    return if (currentIndex >= 0 && currentIndex < allEpisodes.lastIndex) {
        allEpisodes[currentIndex + 1]
    } else {
        null
    }
}

private fun formatEpisodeResumeTime(milliseconds: Long): String {
    // Negative positions are clamped to zero, so they format as 00:00.
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    // Hours appear only when non-zero, e.g. 3,725,000 ms gives 1:02:05 and 125,000 ms gives 02:05.
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

@Composable
private fun SeriesMessage(title: String, message: String) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}
