/*
 * Flips a movie's watched flag in the store and clears its saved resume point when it becomes
 * watched. It then mirrors the change into the caller's watched-id set and bumps the progress
 * refresh key.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun toggleMovieWatched(
    watchedStore: BelvaLinWatchedStore,
    session: XtreamSession,
    movie: XtreamMovie,
    isWatched: Boolean,
    playbackStore: BelvaLinPlaybackStore,
    setMovieProgress: (BelvaLinPlaybackEntry?) -> Unit,
    watchedMovieIds: () -> Set<String>,
    setWatchedMovieIds: (Set<String>) -> Unit,
    progressRefreshKey: () -> Int,
    setProgressRefreshKey: (Int) -> Unit,
) {
    // isWatched is the current state, so the store receives its negation.
    val markWatched = !isWatched
    watchedStore.setMovieWatched(session, movie.id, markWatched)
    if (markWatched) {
        // Marking watched clears any resume point.
        playbackStore.clearMovieProgress(session, movie.id)
        setMovieProgress(null)
    }
    // Adding an id that is already present, or removing an absent one, leaves the set unchanged.
    setWatchedMovieIds(
        if (markWatched) watchedMovieIds() + movie.id else watchedMovieIds() - movie.id,
    )
    setProgressRefreshKey(progressRefreshKey() + 1)
}
