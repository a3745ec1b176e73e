/*
 * Renders one fixture row by index, asks it to restore focus when its id equals restoreFocusId,
 * and reports taps with that fixture.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.belvalin.data.sports.SportsFixtureRepository

internal class LeagueFixturesItemContent(
    private val items: List<Any?>,
    private val restoreFocusId: String?,
    private val onFixtureFocusRestored: () -> Unit,
    private val onFixtureSelected: (SportsFixtureRepository.SportsFixture) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the item at this index is not a SportsFixture.
        val fixture = items[index] as SportsFixtureRepository.SportsFixture
        SportsFixtureRow(
            fixture, restoreFocusId == fixture.id, onFixtureFocusRestored
        ) { onFixtureSelected(fixture) }
    }
}
