package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.XtreamSeason

/** Item content for the season rail. */
internal class SeriesSeasonItemContentLambda(
  private val items: List<XtreamSeason>,
  private val selectedSeason: XtreamSeason?,
  private val seasonFocusRequesters: Map<Int, FocusRequester>,
  private val backFocus: FocusRequester,
  private val lastFocusedSeasonNumber: MutableIntState,
  private val seasonScrollScope: CoroutineScope,
  private val seasonListState: LazyListState,
  private val onSelectSeason: (Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    flags: Int,
  ) {
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    // Merge the caller's change flags with the scope and index comparisons.
    var changed = flags
    // Flag bits 1-2 track scope: 4 means changed, 2 means unchanged, 0 means compare here.
    if ((flags and 6) == 0) {
      changed = flags or if (composer.changed(scope)) 4 else 2
    }
    // Bits 4-5 do the same for index, which the focus lambda captures.
    if ((flags and 0x30) == 0) {
      changed = changed or if (composer.changed(index)) 32 else 16
    }
    // The body is skipped only when both inputs are known unchanged and no forced recomposition is
    // flagged.
    if (composer.shouldExecute((changed and 0x93) != 146, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          2039820996, changed, -1,
          "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
        )
      }
      val season = items[index]
      composer.startReplaceGroup(2095213524)
      sourceInformation(
        composer,
        "CN(index,season)*2181@64238L535,2193@64817L179,2168@63583L1443:SeriesContent.kt#wmjq0q",
      )
      // Seasons match by number, so an equal-numbered season counts as selected even if a
      // different instance.
      val isSelected = selectedSeason?.let { s -> season.number == s.number } ?: false
      // Null when no requester is registered for this season number.
      val focusRequester = seasonFocusRequesters[season.number]
      sourceInformationMarkerStart(composer, -2010602397, "CC(remember):SeriesContent.kt#9igjgp")
      val focusInvalid =
        composer.changed(lastFocusedSeasonNumber) or composer.changedInstance(season) or
          composer.changedInstance(seasonScrollScope) or composer.changed(seasonListState) or
          ((((changed and 0x70) xor 0x30) > 32 && composer.changed(index)) || (changed and 0x30) == 32)
      var focusAction = composer.rememberedValue()
      if (focusInvalid || focusAction === Composer.Empty) {
        // The focus lambda records the season and scrolls the rail to this item's index, so it
        // must be rebuilt whenever index changes.
        focusAction = {
          lastFocusedSeasonNumber.intValue = season.number
          seasonScrollScope.launch { seasonListState.animateScrollToItem(index) }
          Unit
        }
        composer.updateRememberedValue(focusAction)
      }
      @Suppress("UNCHECKED_CAST")
      val onFocus = focusAction as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -2010584225, "CC(remember):SeriesContent.kt#9igjgp")
      // Activation captures only the callback and season, so index changes do not rebuild it.
      val activateInvalid = composer.changed(onSelectSeason) or composer.changedInstance(season)
      var activateAction = composer.rememberedValue()
      if (activateInvalid || activateAction === Composer.Empty) {
        activateAction = { onSelectSeason(season.number) }
        composer.updateRememberedValue(activateAction)
      }
      @Suppress("UNCHECKED_CAST")
      val onActivate = activateAction as () -> Unit
      sourceInformationMarkerEnd(composer)
      // backFocus is passed as the selected requester for every button, whether or not it is
      // selected.
      SeasonButton(
        season = season,
        isSelected = isSelected,
        focusRequester = focusRequester,
        selectedFocusRequester = backFocus,
        onFocus = onFocus,
        onActivate = onActivate,
        composer,
        XtreamSeason.`$stable`,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the previously remembered focus and activate lambdas.
      composer.skipToGroupEnd()
    }
  }
}
