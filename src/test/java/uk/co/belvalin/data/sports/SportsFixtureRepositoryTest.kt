/*
 * Loads leagues and fixtures through SportsFixtureRepository from SportsStandIn, then resolves a
 * fixture to channels on the XtreamStandIn panel with SportsChannelResolver. The
 * belvalin.sports.url and belvalin.sports.logo.url properties point both the fixture data and the
 * team logos at the same server, and both are cleared after each test. The second test closes the
 * sports server partway through. It shows that a league loaded earlier is served from its saved
 * copy, flagged usingStaleCache, while a league that was never loaded fails.
 */
package uk.co.belvalin.data.sports

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.SportsStandIn
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class SportsFixtureRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var sports: SportsStandIn
    /**
     * Built together with the class instance, so each test has its own panel, which stop closes
     * along with the sports server.
     */
    private val panel = XtreamStandIn().start() as XtreamStandIn

    @Before
    fun start() {
        sports = SportsStandIn().also { it.start() }
        System.setProperty("belvalin.sports.url", sports.url)
        System.setProperty("belvalin.sports.logo.url", sports.url)
    }

    @After
    fun stop() {
        System.clearProperty("belvalin.sports.url")
        System.clearProperty("belvalin.sports.logo.url")
        sports.close()
        panel.close()
    }

    /**
     * Loads the league list and fails the test if the load errors or if no league has exactly this
     * name.
     */
    private fun league(name: String) = runBlocking {
        SportsFixtureRepository.loadEuropeanLeagues(context).getOrThrow().leagues.first { it.name == name }
    }

    @Test
    fun leagueFixturesLoadAndResolveToTheChannelsThatCarryThem() = runBlocking {
        val fixtures = SportsFixtureRepository.loadLeagueFixtures(context, league("Premier League")).getOrThrow().fixtures
        // Finished, cancelled and more than 14 days ahead are left out; the rest in kick-off order.
        assertEquals(
            listOf(
                "Newcastle United v Brighton and Hove Albion",
                "Tottenham Hotspur v Wolverhampton Wanderers",
                "Liverpool v Brentford",
            ),
            fixtures.map { it.displayName },
        )
        assertEquals(listOf("in", "pre", "pre"), fixtures.map { it.statusState })
        // The logo URL is the logo base property followed by a path ending in the team's number.
        // That is why the logo property must point at this server.
        assertEquals("${sports.url}/image_resources/logo/teamlogo/1003.png", fixtures[1].homeTeamLogoUrl)

        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val session = XtreamSession(panel.url, panel.username, panel.password, account)
        // The guide names the teams by their short names ("Spurs v Wolves"); the tennis channel
        // in the same sport category and the news channels are left out.
        val resolution = SportsChannelResolver.resolve(context, session, fixtures[1]).getOrThrow()
        assertEquals(SportsChannelResolver.Availability.READY, resolution.availability)
        assertEquals(listOf("Pitch One"), resolution.matches.map { it.stream.name })
        assertEquals("Live: Spurs v Wolves", resolution.matches.single().programme.title)
        // Resolving the same fixture again must come from cache, which shows the first result was
        // kept.
        assertTrue(SportsChannelResolver.resolve(context, session, fixtures[1]).getOrThrow().fromCache)

        // Kick-off more than a day ahead is past the guide window: no scan, no matches.
        val later = SportsChannelResolver.resolve(context, session, fixtures[2]).getOrThrow()
        assertEquals(SportsChannelResolver.Availability.OUTSIDE_GUIDE_WINDOW, later.availability)
        assertEquals(emptyList<Any>(), later.matches)
    }

    @Test
    fun savedFixturesStandInWhenTheSiteFailsAndAnUnsavedLeagueFails() = runBlocking {
        val premier = league("Premier League")
        val loaded = SportsFixtureRepository.loadLeagueFixtures(context, premier).getOrThrow()
        assertFalse(loaded.usingStaleCache)
        sports.close()

        // forceRefresh sends the request to the closed server. Instead of an error, the call falls
        // back to the fixtures saved by the first load.
        val stale = SportsFixtureRepository.loadLeagueFixtures(context, premier, forceRefresh = true).getOrThrow()
        assertTrue(stale.usingStaleCache)
        assertEquals(loaded.fixtures, stale.fixtures)
        // The league list still loads here, because league() would throw otherwise. La Liga's
        // fixtures were never saved, though, so with the server down the call fails.
        assertTrue(SportsFixtureRepository.loadLeagueFixtures(context, league("La Liga")).isFailure)
    }
}
