/*
 * Flips one episode's watched state in the playback store, choosing the call from the progress
 * entry currently held in episodeProgressById, then bumps the refresh counter.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun toggleEpisodeWatched(
    episode: XtreamEpisode,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    currentSeries: XtreamSeries,
    episodeProgressById: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    progressRefreshKey: MutableIntState,
) {
    val current = episodeProgressById.value[episode.id]
    if (current?.watched == true) {
        playbackStore.clearEpisodeProgress(session, episode.id)
    } else {
        // Without a progress entry, the duration passed is 0L.
        playbackStore.markEpisodeWatched(session, currentSeries, episode, current?.durationMs ?: 0L)
    }
    // episodeProgressById is only read here, so this Compose state change is the only visible
    // signal of the store update.
    progressRefreshKey.intValue += 1
}
