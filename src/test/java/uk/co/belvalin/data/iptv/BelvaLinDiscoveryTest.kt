/*
 * Exercises the recommendation paths over two catalogues at once: an Xtream panel from
 * XtreamStandIn and a Jellyfin server from JellyfinStandIn, each signed into by sessions. The
 * discovery test seeds choices through BelvaLinDiscoveryStore and reads them back with
 * observe(...).first(). It passes them, with a watchlist, to BelvaLinDiscoveryRepository.load and
 * checks order, reasons, artwork and failedSources. The tonight test collects the whole
 * BelvaLinTonightRepository flow and filters its final options with selectBelvaLinTonight by
 * minutes, mood and type. A last test checks mood matching on genre spellings.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class BelvaLinDiscoveryTest {
    private val panel = XtreamStandIn().apply { start() }
    private val jellyfin = JellyfinStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        panel.close()
        jellyfin.close()
    }

    /**
     * Both sessions come from real authenticate calls against the local servers. getOrThrow makes
     * a failed sign-in fail the test at once rather than at a later assertion.
     */
    private suspend fun sessions(): Pair<XtreamSession, MediaServerSession> {
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val server = MediaServerClient.authenticate(jellyfin.url, "viewer", "secret", "device-1").getOrThrow()
        return XtreamSession(panel.url, panel.username, panel.password, account) to server
    }

    /**
     * Gives each entry the source built from the session under test, so the entries belong to the
     * same panel the repository loads.
     */
    private fun movie(iptv: XtreamSession, id: String, title: String) =
        BelvaLinWatchlistEntry(belvaLinWatchlistSource(iptv), "IPTV", BelvaLinWatchlistKind.IPTV_MOVIE, id, title)

    @Test
    fun discoveryRanksBothCataloguesAroundTheViewersChoices() = runBlocking {
        val (iptv, server) = sessions()
        // A liked panel movie and a watchlisted server movie are the seeds; choices are read back as the screen reads them.
        val store = BelvaLinDiscoveryStore(context)
        store.choose("discovery", movie(iptv, "501", "The Quiet Lighthouse"), like = true)
        val northRoad = BelvaLinWatchlistEntry(belvaLinWatchlistSource(server), "Jellyfin", BelvaLinWatchlistKind.SERVER_MOVIE, "m-north", "North Road")
        val choices = store.observe("discovery").first()

        // The expected list runs through reason tiers: similar to a seed, more from a seed's
        // genre, highly rated, then explore. The liked movie and North Road themselves are absent,
        // because saved titles come back only with includeSaved set.
        val result = BelvaLinDiscoveryRepository.load(context, iptv, server, true, true, choices, listOf(northRoad))
        assertEquals(
            listOf(
                "Harbour Lights" to "Similar to North Road",
                "Northbound" to "More from Drama",
                "Harbour Street" to "Highly rated in your library",
                "Under the Moor" to "Highly rated in your library",
                "Soup of the Day" to "Explore your library",
                "Copper Sky" to "Explore your library",
                "Tides" to "Explore your library",
            ),
            result.items.map { it.pick.candidate.entry.title to it.pick.reason },
        )
        assertEquals(emptySet<String>(), result.failedSources)
        // Each pick carries its own record and artwork.
        assertEquals("502" to "${panel.url}/images/movie-502.png", result.items[1].movie?.id to result.items[1].imageUrl)
        assertEquals("m-harbour", result.items[0].server?.id)

        // Not for me hides a title; with saved titles shown, the seeds come back as the viewer's own choices.
        store.choose("discovery", movie(iptv, "502", "Northbound"), like = false)
        val withSaved = BelvaLinDiscoveryRepository.load(
            context, iptv, server, true, true, store.observe("discovery").first(), listOf(northRoad), includeSaved = true,
        ).items.associate { it.pick.candidate.entry.title to it.pick.reason }
        assertEquals("From your choices", withSaved["The Quiet Lighthouse"])
        assertEquals("From your choices", withSaved["North Road"])
        assertTrue("Northbound" !in withSaved)

        // A server that refuses the session is named, and the panel's titles still come through.
        val refused = BelvaLinDiscoveryRepository.load(context, iptv, server.copy(accessToken = "revoked"), true, false, choices, emptyList(), refresh = true)
        assertEquals(setOf("Jellyfin"), refused.failedSources)
        assertEquals(setOf("Northbound", "Soup of the Day"), refused.items.map { it.pick.candidate.entry.title }.toSet())
    }

    @Test
    fun tonightFitsPicksToTheTimeMoodAndTypeAsked() = runBlocking {
        val (iptv, server) = sessions()
        val results = BelvaLinTonightRepository.observe(
            context, iptv, server, true, true, BelvaLinDiscoveryPreferences(), emptyList(),
        ).toList()
        // results holds every emission of the flow. The first is still checking, while the last
        // has finished and its checked count equals requested.
        val last = results.last()
        assertTrue(results.first().checking)
        assertEquals(false to last.requested, last.checking to last.checked)

        // Keeps only the first option of each pick along with the pick's reason, so each line of
        // the expected lists reads as title to reason.
        fun titles(minutes: Int, mood: BelvaLinTonightMood, type: BelvaLinTonightType, saved: Set<String> = emptySet()) =
            selectBelvaLinTonight(last.options, minutes, mood, type, saved, emptySet()).map { it.options.first().title to it.reason }

        // Running times come from the panel's info actions and the server's run time; the first
        // episode of Tides is watched, so Tides offers none.
        assertEquals(
            listOf("Harbour Street · S01E01" to "Highly rated in your library", "Under the Moor · S01E01" to "Highly rated in your library"),
            titles(60, BelvaLinTonightMood.ANY, BelvaLinTonightType.EITHER),
        )
        assertEquals(listOf("Harbour Street · S01E01" to "Gripping"), titles(60, BelvaLinTonightMood.GRIPPING, BelvaLinTonightType.EITHER))
        // Passing North Road's key in the saved set lifts it to the top with "From your watchlist"
        // when 95 minutes and movies only are asked.
        val northRoad = last.options.first { it.item.pick.candidate.entry.title == "North Road" }.item.pick.candidate.entry.key
        assertEquals(
            listOf("North Road" to "From your watchlist", "Harbour Lights" to "Highly rated in your library", "Soup of the Day" to "Explore your library"),
            titles(95, BelvaLinTonightMood.ANY, BelvaLinTonightType.MOVIE, setOf(northRoad)),
        )
    }

    @Test
    fun moodsMatchGenresWrittenInTheirUsualForms() {
        // Genres count in several spellings: both "&"-joined pairs and the spelled-out Science
        // Fiction map to a mood, while plain Drama isn't feel-good.
        assertTrue(BelvaLinTonightMood.ESCAPE.matches(setOf("Sci-Fi & Fantasy")))
        assertTrue(BelvaLinTonightMood.ESCAPE.matches(setOf("Science Fiction")))
        assertTrue(BelvaLinTonightMood.GRIPPING.matches(setOf("Action & Adventure")))
        assertTrue(!BelvaLinTonightMood.FEEL_GOOD.matches(setOf("Drama")))
    }
}
