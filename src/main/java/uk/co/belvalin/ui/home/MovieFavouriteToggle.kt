/*
 * Toggles a movie's favourite status through the store, publishes the list the store returns, then
 * bumps a refresh counter so dependent readers reload.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun toggleMovieFavourite(
    favouriteStore: BelvaLinMovieFavouriteStore,
    session: XtreamSession,
    movie: XtreamMovie,
    setFavouriteMovies: (List<FavouriteMovie>) -> Unit,
    favouriteRefreshKey: () -> Int,
    setFavouriteRefreshKey: (Int) -> Unit,
) {
    val updatedMovies = favouriteStore.toggleMovie(session, movie)
    setFavouriteMovies(updatedMovies)
    // The key is bumped only after the new list is published.
    setFavouriteRefreshKey(favouriteRefreshKey() + 1)
}
