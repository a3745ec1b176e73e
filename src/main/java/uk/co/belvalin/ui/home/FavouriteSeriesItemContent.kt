/*
 * Draws one grid cell of favourite series: it picks the series at the given index, builds
 * remembered open and toggle callbacks, and passes both to FavouriteSeriesCard. Toggling starts a
 * coroutine in the given scope that hands the series to the store and writes the list it returns
 * into the shared favourites state, so composables reading that state recompose.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSession

class FavouriteSeriesItemContent(
    private val items: List<FavouriteSeries>,
    private val onOpenSeries: (FavouriteSeries) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<List<FavouriteSeries>>,
    private val favouriteStore: BelvaLinSeriesFavouriteStore,
    private val session: XtreamSession,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        val series = items[index]
        // Keyed on the callback and the series, so a new lambda is built only when either changes.
        val openSeries = remember(onOpenSeries, series) { { onOpenSeries(series) } }
        val toggleFavourite =
            remember(coroutineScope, favourites, favouriteStore, session, series) {
                { 
                    coroutineScope.launch {
                        val updated = favouriteStore.toggleSeries(session, series.toXtreamSeries())
                        favourites.value = updated
                    }
                    // Ends the lambda with Unit so it returns Unit rather than the Job from
                    // launch.
                    Unit
                }
            }
        FavouriteSeriesCard(series, openSeries, toggleFavourite)
    }
}
