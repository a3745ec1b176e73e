/*
 * Builds this episode's stream URL and hands it to OnDemandPlayerContent inside
 * OnDemandPlayerDialog, along with a progress callback, the episode's metadata line and an
 * optional next-episode action. Every progress report goes to the series store together with the
 * session, series and episode, so the store can file it under the right show.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.buildXtreamEpisodeStreamUrl

/**
 * Full-screen player for one episode, the movie player's with what an episode brings. Progress is
 * saved to the series playback store, which marks the episode watched past 95%; when the episode
 * ends and autoplay is on, [onPlayNext] is called with [nextEpisode].
 */
@Composable
fun SeriesPlayerScreen(
    session: XtreamSession,
    series: XtreamSeries,
    episode: XtreamEpisode,
    nextEpisode: XtreamEpisode?,
    startPositionMs: Long,
    onProgressChanged: () -> Unit,
    onPlayNext: (XtreamEpisode) -> Unit,
    onBack: () -> Unit,
    backLabel: String,
) {
    val context = LocalContext.current
    // Created once for this composition and built from the application context, so the store does
    // not hold on to the activity.
    val playbackStore = remember { BelvaLinSeriesPlaybackStore(context.applicationContext) }
    // Built again only when the session or the episode changes, so recompositions during playback
    // reuse the same URL.
    val streamUrl = remember(session, episode) {
        buildXtreamEpisodeStreamUrl(session, episode)
    }
    OnDemandPlayerDialog("series-player") {
        // The metadata reads, for example, "Name  ·  S2 E5". With no next episode, both upNext and
        // onPlayNext are null, so the player gets neither the up-next text nor a next action.
        OnDemandPlayerContent(
            titleId = episode.id,
            streamUrl = streamUrl,
            title = episode.title,
            startPositionMs = startPositionMs,
            backLabel = backLabel,
            // The store keeps no position under 10 s and marks the episode watched past 95%.
            storeProgress = { position, duration ->
                playbackStore.saveEpisodeProgress(
                    session = session,
                    series = series,
                    episode = episode,
                    positionMs = position,
                    durationMs = duration,
                )
            },
            onProgressChanged = onProgressChanged,
            onBack = onBack,
            isEpisode = true,
            metadata = "${series.name}  ·  S${episode.seasonNumber} E${episode.episodeNumber}",
            upNext = nextEpisode?.let { "Up next: S${it.seasonNumber} E${it.episodeNumber}  ${it.title}" },
            onPlayNext = nextEpisode?.let { next -> { onPlayNext(next) } },
        )
    }
}
