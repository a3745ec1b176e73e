/*
 * Focus handler for one season: it records the season's number as last focused, then starts a
 * coroutine that animates the season list to that row.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerSeason

internal class MediaServerSeasonScrollAction(
    private val season: MediaServerSeason,
    private val scope: CoroutineScope,
    private val lastFocusedSeasonNumber: MutableIntState,
    private val seasonListState: LazyListState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        lastFocusedSeasonNumber.intValue = season.indexNumber
        // animateScrollToItem suspends, so it runs in the given scope, and invoke returns before
        // the scroll ends.
        scope.launch { seasonListState.animateScrollToItem(index) }
    }
}
