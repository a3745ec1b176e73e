/*
 * Checks the Emby path of MediaServerClient, MediaServerContinueWatchingClient,
 * MediaServerPlayback and EmbyMediaServerProvider against an EmbyStandIn HTTP server, which is
 * started before each test and closed after it. Every test first signs in as "viewer" through
 * signIn and takes the session out of the Result with getOrThrow, so a failed sign-in ends the
 * test at that point. That session is then passed to each browse, resume and playback call, and
 * each answer is compared with what the server holds.
 */
package uk.co.belvalin.data.iptv

import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.EmbyStandIn

@RunWith(RobolectricTestRunner::class)
class EmbyMediaServerTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own server.
     */
    private val server = EmbyStandIn()

    @Before fun start() { server.start() }

    @After fun stop() = server.close()

    /**
     * Sign-in returns a Result rather than throwing, and any password other than "secret" is
     * expected to give a failure whose message is checked below.
     */
    private suspend fun signIn(password: String = "secret") =
        MediaServerClient.authenticate(server.url, "viewer", password, "device-1", MediaServerProviderType.EMBY)

    @Test
    fun signInGivesASessionThatValidatesUntilItsTokenIsRevoked() = runBlocking {
        val session = signIn().getOrThrow()
        assertEquals(MediaServerProviderType.EMBY, session.provider)
        assertTrue(MediaServerClient.validateSession(session))
        // copy changes only the token, so the false result rests on the token alone.
        assertFalse(MediaServerClient.validateSession(session.copy(accessToken = "revoked")))

        assertEquals("The Emby username or password was not accepted.", signIn("wrong").exceptionOrNull()?.message)
    }

    @Test
    fun libraryBrowsingContinueWatchingAndSearchComeFromTheServer() = runBlocking {
        val session = signIn().getOrThrow()
        val libraries = MediaServerClient.getLibraries(session).getOrThrow()
        assertEquals(listOf("Films", "Shows"), libraries.map { it.name })
        assertEquals(3, MediaServerClient.getLibraryItems(session, libraries[0]).getOrThrow().size)
        assertEquals(listOf("Tides"), MediaServerClient.getLibraryItems(session, libraries[1]).getOrThrow().map { it.name })

        val seasons = MediaServerClient.getSeasons(session, "s-tides").getOrThrow()
        assertEquals(listOf("Season 1", "Season 2"), seasons.map { it.name })
        // seasons[1] is "Season 2", and episodes are looked up by both the series id and the
        // season id.
        assertEquals(listOf("Spring Tide"), MediaServerClient.getEpisodes(session, "s-tides", seasons[1].id).getOrThrow().map { it.name })

        val resume = MediaServerContinueWatchingClient.getContinueWatching(session).getOrThrow().single()
        // 1_800_000 ms is 30 minutes in, and single() fails unless exactly one item is being
        // resumed.
        assertEquals("m-copper" to 1_800_000L, resume.id to resume.resumePositionMs)
        assertEquals(listOf("Tides", "Copper Sky"), MediaServerClient.getRecentlyAdded(session, 2).getOrThrow().map { it.name })
        assertEquals(listOf("North Road"), MediaServerClient.search(session, "north").getOrThrow().map { it.name })
    }

    @Test
    fun playbackSourceIsTheStreamOfTheServersMediaSource() = runBlocking {
        val session = signIn().getOrThrow()
        val source = MediaServerPlayback.resolvePlaybackSource(session, "m-copper", "play-1").getOrThrow()
        assertEquals("DirectPlay" to "m-copper", source.playMethod to source.mediaSourceId)
        // Reading the URL fetches the server's bytes, so the URL must work exactly as returned,
        // with whatever access it carries.
        assertEquals("copper-sky-video", URL(source.url).readText())
        // A source whose path links to another host is played without the account's key.
        assertEquals("http://streams.example/live/1.ts", EmbyMediaServerProvider.authenticatedPlaybackUrl(session, "http://streams.example/live/1.ts"))
    }
}
