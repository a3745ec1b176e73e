/*
 * Builds one cell of the series grid from its index. The entry is cast to XtreamSeries and its
 * favourite and watched flags are read from the id sets. Two remembered actions are built and
 * handed with the series to SeriesPosterCard. The shared MutableStates (favouriteSeries,
 * favouriteRefreshKey and selectedSeries) are only passed on to those actions, not changed here.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/** Grid item-content lambda for the series browse grid. */
internal class SeriesItemsContentLambda(
  private val items: List<Any?>,
  private val seriesFavouriteIds: Set<Any?>,
  private val coroutineScope: CoroutineScope,
  private val favouriteSeries: MutableState<List<FavouriteSeries>>,
  private val favouriteStore: BelvaLinSeriesFavouriteStore,
  private val session: XtreamSession,
  private val watchedSeriesIds: MutableState<Set<Any?>>,
  private val favouriteRefreshKey: MutableIntState,
  private val selectedSeries: MutableState<XtreamSeries?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
      // The index must lie within items and the entry must be an XtreamSeries, or this line
      // throws.
      val series = items[index] as XtreamSeries
      // seriesFavouriteIds is a plain set fixed at construction, so this flag only changes when a
      // new lambda is made with a new set.
      val isFavourite = seriesFavouriteIds.contains(series.id)
      // Reading watchedSeriesIds.value during composition subscribes this cell, so it recomposes
      // when that set is replaced.
      val isWatched = watchedSeriesIds.value.contains(series.id)
      // The same action instance is reused across recompositions until one of these keys changes,
      // so the card is not handed a new callback each time.
      val onToggleFavourite = remember(coroutineScope, favouriteSeries, favouriteStore, session, series) {
          FavouriteToggleAction(
            coroutineScope = coroutineScope,
            favouriteStore = favouriteStore,
            session = session,
            show = series,
            favouriteSeries = favouriteSeries,
            favouriteRefreshKey = favouriteRefreshKey,
          )
      }
      // Keyed on the series alone, so each cell keeps one click action per series it shows.
      val onClick = remember(series) { SelectSeriesAction(show = series, selectedSeries = selectedSeries) }
      SeriesPosterCard(
        series = series,
        favourite = isFavourite,
        watched = isWatched,
        onToggleFavourite = onToggleFavourite,
        onClick = onClick,
      )
  }
}
