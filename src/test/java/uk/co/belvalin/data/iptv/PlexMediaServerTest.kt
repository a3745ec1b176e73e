/*
 * Tests the Plex path, where PlexAuthClient links a device by PIN against PlexTvStandIn and the
 * resulting session drives MediaServerClient, MediaServerPlayback and
 * MediaServerContinueWatchingClient against PlexStandIn. The "belvalin.plextv.url" system property
 * holds the account service's URL for each test and is cleared after it. linkedSession runs the
 * link in the order it needs: it creates the PIN, has the account enter its code, reads the
 * account token, finds the one server and builds a session for it.
 */
package uk.co.belvalin.data.iptv

import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.PlexStandIn
import uk.co.belvalin.stubs.PlexTvStandIn

@RunWith(RobolectricTestRunner::class)
class PlexMediaServerTest {
    private val plex = PlexStandIn()
    /**
     * The lambda is read whenever the account service asks for the server's address, so plex's url
     * is taken at that moment rather than when this field is built.
     */
    private val plexTv = PlexTvStandIn { plex.url }

    @Before fun start() {
        plex.start()
        plexTv.start()
        System.setProperty("belvalin.plextv.url", plexTv.url)
    }

    @After fun stop() {
        // Cleared first, so no later test in the same JVM sees the URL of a closed service.
        System.clearProperty("belvalin.plextv.url")
        plexTv.close()
        plex.close()
    }

    // The account holder enters the TV's code on the link page (the stand-in's form for it).
    private fun enterCode(code: String, password: String): Int =
        OkHttpClient().newCall(
            Request.Builder().url("${plexTv.url}/link")
                .post(FormBody.Builder().add("code", code).add("login", "viewer").add("password", password).build())
                .build(),
        ).execute().use { it.code }

    private suspend fun linkedSession(): MediaServerSession {
        val pin = PlexAuthClient.createLinkPin("tv-1").getOrThrow()
        enterCode(pin.code, "secret")
        // checkLinkPin gives null while the code is unclaimed, so !! fails here if enterCode did
        // not succeed.
        val accountToken = PlexAuthClient.checkLinkPin(pin, "tv-1").getOrThrow()!!
        // single() fails unless the account lists exactly one server.
        val server = PlexAuthClient.discoverServers(accountToken, "tv-1").getOrThrow().single()
        return PlexAuthClient.createSessionForServer(accountToken, "tv-1", server).getOrThrow()
    }

    @Test
    fun pinLinkGivesASessionOnlyOnceTheAccountHasEnteredTheCode() = runBlocking {
        val pin = PlexAuthClient.createLinkPin("tv-1").getOrThrow()
        assertEquals(401, enterCode(pin.code, "wrong"))
        // The rejected entry leaves the PIN unclaimed, so the check succeeds but holds no token.
        assertNull(PlexAuthClient.checkLinkPin(pin, "tv-1").getOrThrow())

        // A fresh PIN is made here, and the one above is not reused.
        val session = linkedSession()
        assertEquals(listOf(MediaServerProviderType.PLEX, "viewer", "Living Room", plex.url),
            listOf(session.provider, session.userName, session.serverName, session.serverUrl))
        assertTrue(MediaServerClient.validateSession(session))
        assertFalse(MediaServerClient.validateSession(session.copy(accessToken = "revoked")))
        // Plex has no password sign-in; the message sends the user to the link code.
        assertTrue(MediaServerClient.authenticate(plex.url, "viewer", "secret", "tv-1", MediaServerProviderType.PLEX)
            .exceptionOrNull()!!.message!!.startsWith("Plex uses Plex Link authentication."))
    }

    @Test
    fun libraryBrowsingOnDeckSearchAndPlaybackComeFromTheServer() = runBlocking {
        val session = linkedSession()
        val libraries = MediaServerClient.getLibraries(session).getOrThrow()
        assertEquals(listOf(MediaServerLibraryType.MOVIES, MediaServerLibraryType.TV_SHOWS), libraries.map { it.type })
        assertEquals(listOf("Copper Sky", "Harbour Lights"), MediaServerClient.getLibraryItems(session, libraries[0]).getOrThrow().map { it.name })
        val seasons = MediaServerClient.getSeasons(session, "201").getOrThrow()
        // Each pair is an episode name and its played flag.
        assertEquals(listOf("Arrival" to true, "Low Water" to false),
            MediaServerClient.getEpisodes(session, "201", seasons.single().id).getOrThrow().map { it.name to it.played })
        assertEquals(listOf(MediaServerMediaKind.SERIES), MediaServerClient.search(session, "tide").getOrThrow().map { it.kind })
        // Artwork hosted elsewhere gets no token; a server named on its secure relay domain is reached at the LAN address its name holds.
        assertEquals("https://images.example/poster.jpg", MediaServerClient.buildImageUrl(session, "101", imageTag = "https://images.example/poster.jpg"))
        val relayed = session.copy(serverUrl = "https://192-168-1-5.0123abcd.plex.direct:32400")
        assertTrue(MediaServerClient.buildImageUrl(relayed, "101")!!.startsWith("http://192.168.1.5:32400/library/metadata/101/thumb?X-Plex-Token="))

        val source = MediaServerPlayback.resolvePlaybackSource(session, "101", "play-1").getOrThrow()
        // The transcoder's answer is an HLS playlist.
        assertTrue(URL(source.url).readText().startsWith("#EXTM3U"))

        // Before any progress is reported, only 102 is on deck.
        assertEquals(listOf("102"), MediaServerContinueWatchingClient.getContinueWatching(session).getOrThrow().map { it.id })
        // 600_000 ms is ten minutes into 101, reported as playing.
        MediaServerPlayback.reportPlaybackProgress(session, MediaServerPlaybackItem("101", "Harbour Lights"), "play-1", 600_000, paused = false)
        // The server may show the report late, so On Deck is polled up to 50 times with 100 ms
        // gaps, about five seconds in all. The first poll that holds 101 ends the test with the
        // position check.
        repeat(50) {
            val onDeck = MediaServerContinueWatchingClient.getContinueWatching(session).getOrThrow()
            if (onDeck.any { it.id == "101" }) return@runBlocking assertEquals(600_000L, onDeck.first { it.id == "101" }.resumePositionMs)
            delay(100)
        }
        throw AssertionError("On Deck never showed the reported position")
    }
}
