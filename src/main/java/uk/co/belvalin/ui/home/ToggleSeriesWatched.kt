/*
 * Toggles a whole series between watched and unwatched. Marking passes every episode of every
 * season to the playback store, while unmarking passes only the series id. The flag is then
 * recorded in the watched store, mirrored in watchedSeriesIds, and the refresh counter is bumped.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesDetails
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun toggleSeriesWatched(
    isWatched: Boolean,
    currentDetails: XtreamSeriesDetails,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    currentSeries: XtreamSeries,
    watchedStore: BelvaLinWatchedStore,
    watchedSeriesIds: MutableState<Set<String>>,
    progressRefreshKey: MutableIntState,
) {
    val episodes = currentDetails.seasons.flatMap { it.episodes }
    // isWatched is the state before the toggle, so true here means the series becomes unwatched.
    val markWatched = !isWatched
    if (markWatched) {
        playbackStore.markSeriesWatched(session, currentSeries, episodes)
    } else {
        playbackStore.markSeriesUnwatched(session, currentSeries.id)
    }
    watchedStore.setSeriesWatched(session, currentSeries.id, markWatched)
    // Plus and minus build a new set, so the assignment always replaces the state value; adding an
    // id already present, or removing an absent one, leaves the contents equal.
    watchedSeriesIds.value = if (markWatched) {
        watchedSeriesIds.value + currentSeries.id
    } else {
        watchedSeriesIds.value - currentSeries.id
    }
    progressRefreshKey.intValue += 1
}
