/*
 * Builds one season button in the season rail from its index. The button is marked selected when
 * its number matches selectedSeason, and it takes its FocusRequester from the map by season
 * number. Focusing it records that number in lastFocusedSeasonNumber and scrolls the rail to it.
 * Clicking it passes the number to onSelectSeason.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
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
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      val season = items[index]
      // Matching is by season number, not identity. With no selected season, no button is
      // selected.
      val isSelected = selectedSeason?.let { s -> season.number == s.number } ?: false
      // This is null when the map has no entry for this number, and the null is passed on as is.
      val focusRequester = seasonFocusRequesters[season.number]
      // index is a key so the scroll target is refreshed when a season moves to a new position.
      val onFocus = remember(lastFocusedSeasonNumber, season, seasonScrollScope, seasonListState, index) {
        {
          lastFocusedSeasonNumber.intValue = season.number
          // launch returns at once, so the suspending animated scroll does not block the focus
          // callback.
          seasonScrollScope.launch { seasonListState.animateScrollToItem(index) }
          // The explicit Unit makes the lambda's type () -> Unit instead of returning the Job from
          // launch.
          Unit
        }
      }
      val onActivate = remember(onSelectSeason, season) { { onSelectSeason(season.number) } }
      // backFocus is passed as the up target for every button, whether or not it is selected.
      SeasonButton(
        season = season,
        selected = isSelected,
        focusRequester = focusRequester,
        upFocusRequester = backFocus,
        onFocused = onFocus,
        onClick = onActivate,
      )
  }
}
