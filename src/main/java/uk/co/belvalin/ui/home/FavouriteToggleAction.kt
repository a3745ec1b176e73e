/*
 * Turns a favourite toggle for one series into a no-argument click callback. Invoking it launches
 * a coroutine in the given scope that runs toggleFavouriteSeries with this instance's store,
 * session, series and both state holders.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Toggles a saved-series favourite from the Home series browser.
 */
internal class FavouriteToggleAction(
    private val coroutineScope: CoroutineScope,
    private val favouriteStore: BelvaLinSeriesFavouriteStore,
    private val session: XtreamSession,
    private val show: XtreamSeries,
    private val favouriteSeries: MutableState<List<FavouriteSeries>>,
    private val favouriteRefreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched, so the state changes appear only
        // after the suspending store call finishes.
        coroutineScope.launch {
            toggleFavouriteSeries(favouriteStore, session, show, favouriteSeries, favouriteRefreshKey)
        }
    }
}
