/*
 * Removes one favourite series when invoked, launching a coroutine in the given scope so invoke
 * returns at once while the store drops the entry by id for the session.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSession

internal class FavouriteSeriesRemoveAction(
    private val scope: CoroutineScope,
    private val store: BelvaLinSeriesFavouriteStore,
    private val session: XtreamSession,
    private val favourite: FavouriteSeries,
    private val favourites: MutableState<List<FavouriteSeries>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val updated = store.removeSeries(session, favourite.id)
            // The list returned by the store replaces the shared state, so readers of that state
            // see the store's result after removal.
            favourites.value = updated
        }
    }
}
