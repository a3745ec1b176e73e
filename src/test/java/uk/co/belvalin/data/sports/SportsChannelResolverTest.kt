/*
 * Tests SportsChannelResolver's matching passes without any network. It uses one fixed Tottenham v
 * Wolves fixture, streams made by stream and one-programme guides made by on. matches runs the
 * direct stream-name pass and the guide pass with the same team aliases. It then spreads the guide
 * matches to streams that share an EPG channel id, merges both results and returns name and
 * confidence pairs in the resolver's order.
 */
package uk.co.belvalin.data.sports

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

class SportsChannelResolverTest {
    /**
     * Seconds since the epoch. The fixture takes milliseconds, hence kickoff * 1000L.
     */
    private val kickoff = 1_750_000_000L
    private val fixture = SportsFixtureRepository.SportsFixture(
        "fotmob:47:1", 47, "Premier League", null, "Tottenham Hotspur", "Wolverhampton Wanderers",
        "TOT", "WOL", null, null, kickoff * 1000L, "", "pre",
    )

    /**
     * Only id, name and epgChannelId differ between the streams made here; the other arguments are
     * always the same.
     */
    private fun stream(id: String, name: String, epgChannelId: String? = null) =
        XtreamStream(id, name, null, "11", epgChannelId, null)

    /**
     * Each programme lasts two hours (7_200 seconds) and starts startMinutes after kickoff. So
     * startMinutes = -240 gives a programme that ended two hours before kickoff.
     */
    private fun on(title: String, startMinutes: Long = 0, description: String = "") =
        listOf(XtreamEpgProgramme(title, description, kickoff + startMinutes * 60, kickoff + startMinutes * 60 + 7_200))

    /** The passes resolveSportsChannels joins: stream names, the guide, then channels sharing a guide id. */
    private fun matches(streams: List<XtreamStream>, guide: Map<String, List<XtreamEpgProgramme>>) =
        with(SportsChannelResolver) {
            val direct = directStreamMatches(
                streams, fixture,
                teamAliases(fixture.homeTeam, fixture.homeAbbreviation),
                teamAliases(fixture.awayTeam, fixture.awayAbbreviation),
            )
            val guided = matchStreamsToFixture(streams, guide, fixture)
            mergeMatches(direct, expandEquivalentGuideMatches(guided.matches, streams))
        }.map { it.stream.name to it.confidence }

    @Test
    fun teamAliasesAndShortNamesMatchOnlyProgrammesNamingBothTeams() {
        val streams = (1..7).map { stream("$it", "Channel $it", "ch$it") }
        val guide = mapOf(
            "1" to on("Spurs v Wolves"),
            "2" to on("TOT v WOL"),
            "3" to on("Tottenham v Wolves"),
            "4" to on("Spurs Tonight", description = "Build-up to the weekend."),
            "5" to on("Tottenham v Arsenal"),
            "6" to on("Spurs v Wolves", startMinutes = -240),
            "7" to on("Football Tonight", description = "Tottenham" + " and more".repeat(30) + " Wolves"),
        )
        // Programme 4 names one team, 5 names the wrong opponent, 6 ended before kickoff, and 7
        // names both teams only inside a long description. None of these match.
        assertEquals(listOf("Channel 1", "Channel 2", "Channel 3"), matches(streams, guide).map { it.first })
    }

    @Test
    fun confidenceRanksNamedEventsThenGuideTitlesAtKickoffThenLooserMatches() {
        val streams = listOf(
            stream("1", "Replay Channel", "replay"),
            stream("2", "Pitch Two", "pitch.two"),
            stream("3", "Event One HD", "event.one"),
            stream("4", "Event One", "event.one"),
            stream("5", "EVENT 01: Tottenham v Wolves"),
        )
        val guide = mapOf(
            "1" to on("Tottenham v Wolves", startMinutes = 150),
            "2" to on("Tottenham Hotspur Live", description = "Wolves visit north London."),
            "4" to on("Spurs v Wolves"),
        )
        // The stream whose own name carries the event ranks first at 140. Event One matches on its
        // guide title at kickoff with 130, and Event One HD, which shares the id event.one, gets
        // one less. Pitch Two names one team in its title and the other in its description,
        // scoring 120. Replay Channel's programme starts 150 minutes after kickoff, scoring 110.
        assertEquals(
            listOf(
                "EVENT 01: Tottenham v Wolves" to 140,
                "Event One" to 130,
                "Event One HD" to 129,
                "Pitch Two" to 120,
                "Replay Channel" to 110,
            ),
            matches(streams, guide),
        )
    }
}
