/*
 * Renders the season at a given list position as a MediaServerSeasonButton. The button is selected
 * when its id equals selectedSeasonId, and its focus requester is looked up by the season's
 * indexNumber, so a season without an entry gets null. The focus and select actions are
 * remembered, so the same objects survive recomposition while their keys stay equal.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.MediaServerSeason

class MediaServerSeriesSeasonContent(
    private val items: List<MediaServerSeason>,
    private val seasonFocusRequesters: Map<Int, FocusRequester>,
    private val backFocus: FocusRequester,
    private val lastFocusedSeasonNumber: MutableIntState,
    private val scope: CoroutineScope,
    private val seasonListState: LazyListState,
    private val selectedSeasonId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val season = item
        MediaServerSeasonButton(
            season = season,
            selected = season.id == selectedSeasonId.value,
            focusRequester = seasonFocusRequesters[season.indexNumber],
            backRequester = backFocus,
            onFocusSeason = remember(lastFocusedSeasonNumber, season, this.scope, seasonListState, index) {
                // this.scope is the class's CoroutineScope, not the LazyItemScope parameter of the
                // same name; index is a key because the action receives the position.
                MediaServerSeasonScrollAction(season, this.scope, lastFocusedSeasonNumber, seasonListState, index)
            },
            onSelectSeason = remember(selectedSeasonId, season) { MediaServerSeasonSelectAction(season, selectedSeasonId) }
        )
    }
}
