/*
 * Draws one movie poster in a lazy grid, with the instance serving as the item content lambda. It
 * takes the movie at the index and gives MoviePosterCard its playback progress, favourite flag and
 * watched flag. Favourite toggling goes to ToggleFavouriteMovieLaunch, which receives the
 * coroutine scope, store, session, movie, favourite list and refresh-key state. A click writes the
 * movie into selectedMovie.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.BelvaLinPlaybackEntry
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

internal class MoviesContentMovieItem(
    private val items: List<XtreamMovie>,
    private val progressByMovieId: Map<String, BelvaLinPlaybackEntry>,
    private val movieFavouriteIds: Set<String>,
    private val coroutineScope: CoroutineScope,
    private val favouriteMovies: MutableState<List<FavouriteMovie>>,
    private val favouriteStore: BelvaLinMovieFavouriteStore,
    private val session: XtreamSession,
    private val watchedMovieIds: MutableState<Set<String>>,
    private val favouriteRefreshKey: MutableIntState,
    private val selectedMovie: MutableState<XtreamMovie?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val movie = items[index]
        MoviePosterCard(
            movie = movie,
            progress = progressByMovieId[movie.id],
            isFavourite = movie.id in movieFavouriteIds,
            isWatched = movie.id in watchedMovieIds.value,
            onToggleFavourite = ToggleFavouriteMovieLaunch(
                coroutineScope,
                favouriteStore,
                session,
                movie,
                favouriteMovies,
                favouriteRefreshKey,
            ),
            onClick = { selectedMovie.value = movie },
        )
    }
}
