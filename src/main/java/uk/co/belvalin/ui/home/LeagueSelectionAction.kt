/*
 * No-argument callback that passes its stored league to onLeagueSelected each time it is invoked.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.sports.SportsFixtureRepository

internal class LeagueSelectionAction(
    private val onLeagueSelected: (SportsFixtureRepository.SportsLeague) -> Unit,
    private val league: SportsFixtureRepository.SportsLeague
) : () -> Unit {
    override fun invoke() = onLeagueSelected(league)
}
