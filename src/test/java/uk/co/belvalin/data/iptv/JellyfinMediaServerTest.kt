/*
 * Runs the shared media-server clients against a local Jellyfin test server, started in start and
 * closed in stop. The tests cover sign-in and token validation, browsing, collections, search,
 * next-up and favourites, playback, and resume. The playback test reports a stop and then polls
 * Continue Watching through awaitResume until the reported position appears. Each test gets its
 * session from signIn first.
 */
package uk.co.belvalin.data.iptv

import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.JellyfinStandIn

@RunWith(RobolectricTestRunner::class)
class JellyfinMediaServerTest {
    /**
     * Unlike the seek-preview test, the server is not started at construction; start does that
     * before each test.
     */
    private val server = JellyfinStandIn()

    @Before fun start() { server.start() }

    @After fun stop() = server.close()

    private suspend fun signIn(password: String = "secret") =
        MediaServerClient.authenticate(server.url, "viewer", password, "device-1", MediaServerProviderType.JELLYFIN)

    @Test
    fun signInGivesASessionThatValidatesUntilItsTokenIsRevoked() = runBlocking {
        val session = signIn().getOrThrow()
        assertEquals(MediaServerProviderType.JELLYFIN, session.provider)
        assertEquals("viewer", session.userName)
        assertTrue(MediaServerClient.validateSession(session))
        assertFalse(MediaServerClient.validateSession(session.copy(accessToken = "revoked")))

        assertEquals("The Jellyfin username or password was not accepted.", signIn("wrong").exceptionOrNull()?.message)
    }

    @Test
    fun librariesItemsSeasonsEpisodesCollectionsAndSearchComeFromTheServer() = runBlocking {
        val session = signIn().getOrThrow()
        // The Collections view is not a library; its box sets come through getCollections.
        val libraries = MediaServerClient.getLibraries(session).getOrThrow()
        assertEquals(listOf("Films", "Shows"), libraries.map { it.name })
        assertEquals(MediaServerLibraryType.TV_SHOWS, libraries[1].type)

        val films = MediaServerClient.getLibraryItems(session, libraries[0]).getOrThrow()
        assertEquals(listOf("Copper Sky", "Harbour Lights", "North Road"), films.map { it.name })
        val shows = MediaServerClient.getLibraryItems(session, libraries[1]).getOrThrow()
        // The Shows library yields series, checked by id because the seasons below are fetched
        // with that id.
        assertEquals(listOf("s-tides"), shows.map { it.id })

        val seasons = MediaServerClient.getSeasons(session, "s-tides").getOrThrow()
        assertEquals(listOf(1, 2), seasons.map { it.indexNumber })
        val episodes = MediaServerClient.getEpisodes(session, "s-tides", seasons[0].id).getOrThrow()
        // Each episode carries its own played flag; Arrival is watched and Low Water is not.
        assertEquals(listOf("Arrival" to true, "Low Water" to false), episodes.map { it.name to it.played })

        val collection = MediaServerClient.getCollections(session).getOrThrow().single()
        // childCount matches the two items returned next. They are compared as a set, so their
        // order does not matter.
        assertEquals(2, collection.childCount)
        assertEquals(setOf("m-harbour", "m-north"), MediaServerClient.getCollectionItems(session, collection).getOrThrow().map { it.id }.toSet())

        assertEquals(listOf("Tides"), MediaServerClient.search(session, "tide").getOrThrow().map { it.name })
        // Next up is Low Water, the unwatched episode after the watched Arrival.
        assertEquals(listOf("Low Water"), MediaServerClient.getNextUp(session).getOrThrow().map { it.name })

        MediaServerClient.setFavourite(session, "m-harbour", true).getOrThrow()
        MediaServerClient.setFavourite(session, "m-north", false).getOrThrow()
        // After m-north is set to false, only m-harbour remains among the favourites.
        assertEquals(listOf("m-harbour"), MediaServerClient.getFavourites(session).getOrThrow().map { it.id })
    }

    @Test
    fun playbackStreamsTheServersFileAndReportedProgressIsResumedLater() = runBlocking {
        val session = signIn().getOrThrow()
        val source = MediaServerPlayback.resolvePlaybackSource(session, "m-harbour", "play-1").getOrThrow()
        assertEquals("harbour-lights-video", URL(source.url).readText())

        // Before any report, only m-copper is in progress.
        assertEquals(listOf("m-copper"), MediaServerContinueWatchingClient.getContinueWatching(session).getOrThrow().map { it.id })
        // At Jellyfin's 10_000 ticks per millisecond, 54_000_000_000 ticks is 5_400_000 ms, which
        // is 90 minutes.
        val item = MediaServerPlaybackItem(id = "m-harbour", name = "Harbour Lights", runTimeTicks = 54_000_000_000)
        // 600_000 ms is ten minutes in, well inside the 90-minute runtime, so the item should be
        // resumable.
        MediaServerPlayback.reportPlaybackStopped(session, item, source.playSessionId, positionMs = 600_000)
        // The stop report is not reflected at once, so the list is read until m-harbour appears.
        val resumed = awaitResume(session) { it.any { entry -> entry.id == "m-harbour" } }
        assertEquals(600_000L, resumed.first { it.id == "m-harbour" }.resumePositionMs)
    }

    // Progress is reported in the background, so the list is read again until it shows.
    private suspend fun awaitResume(
        session: MediaServerSession,
        condition: (List<MediaServerResumeItem>) -> Boolean,
    ): List<MediaServerResumeItem> {
        // Fifty tries 100 ms apart allow about five seconds before the test fails.
        repeat(50) {
            val items = MediaServerContinueWatchingClient.getContinueWatching(session).getOrThrow()
            // Returns the list that matched, so the caller can read the entry's position.
            if (condition(items)) return items
            delay(100)
        }
        throw AssertionError("Continue Watching never showed the reported position")
    }
}
