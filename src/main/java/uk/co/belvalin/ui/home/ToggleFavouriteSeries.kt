/*
 * Flips a series' favourite status through the store and replaces the shown favourites with the
 * list the store returns. It then increments the refresh key so that anything keyed on it runs
 * again.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/** Toggles a series favourite, stores the updated list and bumps the refresh key. */
internal suspend fun toggleFavouriteSeries(
    favouriteStore: BelvaLinSeriesFavouriteStore,
    session: XtreamSession,
    series: XtreamSeries,
    favouriteSeries: MutableState<List<FavouriteSeries>>,
    favouriteRefreshKey: MutableIntState,
) {
    favouriteSeries.value = favouriteStore.toggleSeries(session, series)
    // The key changes on every call, even when the returned list equals the previous one.
    favouriteRefreshKey.intValue += 1
}
