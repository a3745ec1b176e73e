/*
 * Renders the grid cell at an index as a league card whose open action reports that league.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.belvalin.data.sports.SportsFixtureRepository

class LeagueItemContent(
    private val items: List<*>,
    private val onLeagueSelected: (SportsFixtureRepository.SportsLeague) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException for any other item type.
        val league = items[index] as SportsFixtureRepository.SportsLeague
        // Keyed on callback and league, so the lambda is rebuilt only when either changes.
        val action = remember(onLeagueSelected, league) { { onLeagueSelected(league) } }
        SportsLeagueCard(league = league, onOpenLeague = action)
    }
}
