/*
 * Click handler that launches toggleMovieFavourite in the given coroutine scope. It wires the
 * callbacks to Compose state, so the store's returned list and the incremented refresh key end up
 * in the held delegates.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

internal class ToggleFavouriteMovieLaunch(
    private val coroutineScope: CoroutineScope,
    private val favouriteStore: BelvaLinMovieFavouriteStore,
    private val session: XtreamSession,
    private val movieItem: XtreamMovie,
    private val favouriteMoviesDelegate: MutableState<List<FavouriteMovie>>,
    private val favouriteRefreshKeyDelegate: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. The store work runs in the launched coroutine, whose lifetime
        // follows coroutineScope.
        coroutineScope.launch {
            toggleMovieFavourite(
                favouriteStore,
                session,
                movieItem,
                { favouriteMoviesDelegate.value = it },
                { favouriteRefreshKeyDelegate.intValue },
                { favouriteRefreshKeyDelegate.intValue = it },
            )
        }
    }
}
