/*
 * Checks the combined search over an Xtream panel and a Jellyfin server. searchBelvaLinSources
 * takes one lambda per source and reports each source's results and failure flag separately.
 * candidates turns the results into BelvaLinSearchCandidate values, and
 * groupBelvaLinSearchCandidates merges candidates that are the same title. The tests cover
 * grouping keys, ranking, short queries that reach neither source, one source failing alone, and
 * the exact rules for which candidates share a group.
 */
package uk.co.belvalin.data.iptv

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
class BelvaLinSearchTest {
    private val panel = XtreamStandIn().apply { start() }
    private val jellyfin = JellyfinStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        panel.close()
        jellyfin.close()
    }

    private suspend fun sessions(): Pair<XtreamSession, MediaServerSession> {
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val server = MediaServerClient.authenticate(jellyfin.url, "viewer", "secret", "device-1").getOrThrow()
        return XtreamSession(panel.url, panel.username, panel.password, account) to server
    }

    /**
     * Both source calls are passed as lambdas, so searchBelvaLinSources decides whether to call
     * them at all, which the short-query test relies on.
     */
    private suspend fun search(iptv: XtreamSession, server: MediaServerSession, query: String) = searchBelvaLinSources(
        iptvSearch = { BelvaLinSearchClient.searchIptv(context, iptv, query) },
        mediaServerSearch = { BelvaLinSearchClient.searchMediaServer(server, query) },
    )

    // Candidates built as the search screen builds them from both sources.
    private fun candidates(results: BelvaLinCombinedSearchResults) =
        results.iptv.liveTv.map { BelvaLinSearchCandidate("iptv:live:${it.id}", "IPTV", it.name, null, BelvaLinSearchKind.LIVE) } +
            results.iptv.movies.map { BelvaLinSearchCandidate("iptv:movie:${it.id}", "IPTV", it.name, it.year, BelvaLinSearchKind.MOVIE) } +
            results.iptv.series.map { BelvaLinSearchCandidate("iptv:series:${it.id}", "IPTV", it.name, it.releaseDate?.take(4), BelvaLinSearchKind.SERIES) } +
            results.mediaServer.map {
                val kind = if (it.kind == MediaServerMediaKind.SERIES) BelvaLinSearchKind.SERIES else BelvaLinSearchKind.MOVIE
                BelvaLinSearchCandidate("server:${it.id}", "Jellyfin", it.name, it.productionYear?.toString(), kind)
            }

    @Test
    fun combinedSearchOverThePanelAndTheServerReturnsGroupedResults() = runBlocking {
        val (iptv, server) = sessions()
        val results = search(iptv, server, "harbour")
        assertEquals(listOf("Harbour News"), results.iptv.liveTv.map { it.name })
        assertEquals(listOf("Harbour Street"), results.iptv.series.map { it.name })
        assertEquals(listOf("Harbour Lights"), results.mediaServer.map { it.name })
        assertEquals(false to false, results.iptvFailed to results.mediaServerFailed)
        // The ungrouped live channel keys by its result key, while dated movies and series key by
        // kind, year and lower-cased title. For example, Harbour Street from 2020 gives
        // title:SERIES:2020:harbour street.
        assertEquals(
            listOf("result:iptv:live:101", "title:SERIES:2020:harbour street", "title:MOVIE:2019:harbour lights"),
            groupBelvaLinSearchCandidates(candidates(results)).map { it.key },
        )

        // Name prefixes rank ahead of matches inside a name, and a movie also matches on its year.
        assertEquals(listOf("The Quiet Lighthouse", "Soup of the Day"), search(iptv, server, "the").iptv.movies.map { it.name })
        // No title here contains 2021, yet Northbound comes back because its year matches.
        assertEquals(listOf("Northbound"), search(iptv, server, "2021").iptv.movies.map { it.name })
    }

    @Test
    fun shortQueriesSearchNothingAndAFailedSourceIsFlaggedBesideTheOther() = runBlocking {
        val (iptv, server) = sessions()
        // The media server answers no panel requests, so every IPTV catalogue request fails.
        val brokenIptv = iptv.copy(serverUrl = jellyfin.url)
        val revoked = server.copy(accessToken = "revoked")
        // Below two characters nothing is asked of either source, so even failing ones give empty results.
        val short = search(brokenIptv, revoked, " h ")
        assertEquals(0, short.iptv.totalCount + short.mediaServer.size)
        assertEquals(false to false, short.iptvFailed to short.mediaServerFailed)

        // A refused server is flagged while the panel's matches still come back.
        val partial = search(iptv, revoked, "harbour")
        assertEquals(false to true, partial.iptvFailed to partial.mediaServerFailed)
        assertEquals(listOf("Harbour Street"), partial.iptv.series.map { it.name })
    }

    @Test
    fun onlyDatedMoviesAndSeriesOfOneTitleShareAGroup() {
        fun candidate(key: String, title: String, year: String?, kind: BelvaLinSearchKind = BelvaLinSearchKind.MOVIE) =
            BelvaLinSearchCandidate(key, "IPTV", title, year, kind)
        // Worked cases: a and b share a group because 4K |, [HD], doubled spaces, letter case and
        // a trailing (2019) are ignored, and 2019-05-01 reduces to the year 2019. c differs by
        // year, d by kind, e is live, and f has no year. g's name is nothing but decoration, so it
        // stays alone.
        val groups = groupBelvaLinSearchCandidates(
            listOf(
                candidate("a", "4K | Harbour  Lights (2019)", "2019-05-01"),
                candidate("b", "[HD] harbour lights", "2019"),
                candidate("c", "Harbour Lights", "2020"),
                candidate("d", "Harbour Lights", "2019", BelvaLinSearchKind.SERIES),
                candidate("e", "Harbour Lights", "2019", BelvaLinSearchKind.LIVE),
                candidate("f", "Harbour Lights", null),
                candidate("g", "[HD] (2019)", "2019"),
            ),
        )
        assertEquals(listOf(listOf("a", "b"), listOf("c"), listOf("d"), listOf("e"), listOf("f"), listOf("g")), groups.map { it.members })
    }
}
