package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/** Grid item-content lambda for the series browse grid. */
internal class SeriesItemsContentLambda(
  private val items: List<Any?>,
  private val seriesFavouriteIds: Set<Any?>,
  private val coroutineScope: CoroutineScope,
  private val favouriteSeries: MutableState<List<XtreamSeries>>,
  private val favouriteStore: BelvaLinSeriesFavouriteStore,
  private val session: XtreamSession,
  private val watchedSeriesIds: MutableState<Set<Any?>>,
  private val favouriteRefreshKey: MutableIntState,
  private val selectedSeries: MutableState<XtreamSeries?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    flags: Int,
  ) {
    sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
    // Merge the caller's change flags with the scope and index comparisons.
    var changed = flags
    // A zero in bits 1-2 means the caller did not decide whether scope changed, so it is compared
    // here: 4 for changed, 2 for same.
    if ((flags and 6) == 0) {
      changed = flags or if (composer.changed(scope)) 4 else 2
    }
    // Bits 4-5 carry the same state for index: 32 for changed, 16 for same.
    if ((flags and 0x30) == 0) {
      changed = changed or if (composer.changed(index)) 32 else 16
    }
    // 146 is both parameters unchanged plus the force bit clear; only then may the body be
    // skipped.
    if (composer.shouldExecute((changed and 0x93) != 146, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          -1117249557, changed, -1,
          "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
        )
      }
      // Every entry in items must be an XtreamSeries or this cast throws.
      val series = items[index] as XtreamSeries
      composer.startReplaceGroup(-312271727)
      sourceInformation(
        composer,
        "CN(show)*1734@48587L603,1746@49238L145,1724@48042L1375:SeriesContent.kt#wmjq0q",
      )
      val isFavourite = seriesFavouriteIds.contains(series.id)
      val isWatched = watchedSeriesIds.value.contains(series.id)
      sourceInformationMarkerStart(composer, -425698610, "CC(remember):SeriesContent.kt#9igjgp")
      // The toggle lambda is rebuilt when any captured value changes, so it never acts on a stale
      // series or store.
      val toggleInvalid =
        composer.changedInstance(coroutineScope) or composer.changed(favouriteSeries) or
          composer.changedInstance(favouriteStore) or composer.changed(session) or
          composer.changed(series)
      var toggleAction = composer.rememberedValue()
      // Composer.Empty marks the first composition of this slot, when nothing has been remembered
      // yet.
      if (toggleInvalid || toggleAction === Composer.Empty) {
        toggleAction =
          FavouriteToggleAction(
            coroutineScope = coroutineScope,
            favouriteStore = favouriteStore,
            session = session,
            series = series,
            favouriteSeries = favouriteSeries,
            favouriteRefreshKey = favouriteRefreshKey,
          )
        composer.updateRememberedValue(toggleAction)
      }
      @Suppress("UNCHECKED_CAST")
      val onToggleFavourite = toggleAction as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -425678236, "CC(remember):SeriesContent.kt#9igjgp")
      // The select lambda depends only on series; selectedSeries is not compared.
      val selectInvalid = composer.changed(series)
      var selectAction = composer.rememberedValue()
      if (selectInvalid || selectAction === Composer.Empty) {
        selectAction = SelectSeriesAction(series = series, selectedSeries = selectedSeries)
        composer.updateRememberedValue(selectAction)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = selectAction as () -> Unit
      sourceInformationMarkerEnd(composer)
      SeriesPosterCard(
        series = series,
        isFavourite = isFavourite,
        isWatched = isWatched,
        onToggleFavourite = onToggleFavourite,
        onClick = onClick,
        composer,
        0,
      )
      // The replace group opened before the remembers must close here so slot positions stay
      // aligned across items.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping leaves the earlier output and remembered lambdas in place.
      composer.skipToGroupEnd()
    }
  }
}
