package uk.co.belvalin.ui.home

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.PlexStandIn
import uk.co.belvalin.testing.AppDriver

/** The media server hub and player from MainActivity, against the Jellyfin stand-in (and the Plex one for its transcoder). */
@RunWith(RobolectricTestRunner::class)
class MediaServerHubTest {
    private val server = JellyfinStandIn().apply { start() }
    private val plex = PlexStandIn().apply { start() }
    private val store = MediaServerCredentialStore(RuntimeEnvironment.getApplication())
    private lateinit var app: AppDriver

    @Before
    fun signIn() {
        runBlocking {
            store.saveSession(
                MediaServerClient.authenticate(server.url, "viewer", "secret", "device-1", MediaServerProviderType.JELLYFIN).getOrThrow(),
            )
        }
        app = AppDriver.launch()
        // The player moves on only with the clock.
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Media Server")
    }

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
        plex.close()
        // The DataStore outlives the test's application, so the saved account is removed here.
        runBlocking { store.clearSession() }
    }

    private fun open(text: String) {
        app.waitUntil("\"$text\"") { app.findText(text, exact = true) != null }
        app.click(app.findText(text, exact = true)!!)
    }

    /** Opens North Road from the Films library and waits until its stream is ready to play. */
    private fun playNorthRoad(): Player = playFilm("North Road")

    /** Opens [title] from the Films library and waits until its stream is ready to play. */
    private fun playFilm(title: String): Player {
        open("Libraries")
        open("Films")
        open(title)
        var player: Player? = null
        app.waitUntil("the player to be ready") {
            player = app.findViews<PlayerView>().firstOrNull()?.player
            player?.playbackState == Player.STATE_READY
        }
        return player!!
    }

    @Test
    fun aLibraryTitlePlaysTheServersStream() {
        val player = playNorthRoad()
        assertEquals("${server.url}/Videos/m-north/stream", player.currentMediaItem?.localConfiguration?.uri.toString().substringBefore('?'))
        assertEquals(4_800_000L, player.duration)
        app.waitUntil("the running time on screen") { app.findText("1:20:00", exact = true) != null }
        // The seek bar's preview frame is cut from the trickplay sheet the server serves.
        app.waitForText("Seek preview at")
    }

    @Test
    fun theTrackMenuListsTheItemsTracksAndAppliesTheChosenOne() {
        val player = playNorthRoad()
        // The screen copies the player's tracks on its own clock, and the menu opens on audio once it holds them;
        // until then it opens on subtitles, and is closed and opened again.
        app.waitUntil("the menu to open on the audio tracks") {
            if (app.findText("Playback Tracks") != null) app.back()
            app.findText("Audio & subtitles")?.let(app::click)
            app.findText("English  •  Stereo", exact = true) != null
        }
        assertNotNull(app.findText("French  •  Stereo", exact = true))

        app.click("SUBTITLES")
        app.waitForText("Spanish")
        listOf("Off", "English", "Spanish").forEach { assertNotNull(it, app.findText(it, exact = true)) }
        app.click(app.findText("Spanish", exact = true)!!)
        app.waitUntil("the Spanish subtitles") {
            player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && it.getTrackFormat(0).label == "Spanish" }
        }
        assertEquals(null, app.findText("Playback Tracks"))
    }

    @Test
    fun stoppingPartWayPutsTheTitleInContinueWatching() {
        val player = playNorthRoad()
        val seekBar = app.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        seekBar.config[SemanticsActions.SetProgress].action!!.invoke(0.25f)
        app.waitUntil("the seek") { player.currentPosition >= 1_200_000L }
        app.back()
        app.waitUntil("the player to close") { app.findViews<PlayerView>().firstOrNull() == null }

        app.back()
        app.back()
        open("Continue Watching")
        app.waitForText("North Road")
    }

    @Test
    fun aSeriesSeasonAndEpisodeOpenInThePlayer() {
        open("Libraries")
        open("Shows")
        open("Tides")
        app.waitForText("2. Low Water")
        open("Season 2")
        open("1. Spring Tide")
        app.waitForText("S02E01  •  Spring Tide")
        assertEquals("e-tides-201", app.findViews<PlayerView>().firstOrNull()?.player?.currentMediaItem?.localConfiguration?.uri?.pathSegments?.get(1))
    }

    @Test
    fun collectionsListTheirTitles() {
        open("Collections")
        open("Coast Collection")
        app.waitForText("Harbour Lights")
        assertNotNull(app.findText("North Road", exact = true))
        assertEquals(null, app.findText("Copper Sky"))
    }

    @Test
    fun holdingOkOnATitleFavouritesIt() {
        open("Libraries")
        open("Films")
        app.waitForText("Harbour Lights")
        app.longClick("Harbour Lights")
        app.waitUntil("the favourite mark") { app.texts().count { it == "★" } == 2 }
        app.back()
        app.back()
        open("Favourites")
        app.waitForText("Harbour Lights")
        assertNotNull(app.findText("North Road", exact = true))
    }

    @Test
    fun holdingOkThatArrivesAsPulsesInThePlayerLeavesPlaybackRunning() {
        val player = playNorthRoad()
        assertTrue(player.playWhenReady)
        // Some remotes send a held OK as quick up/down pairs while it stays held.
        val window = app.windowViews().last()
        fun key(action: Int) = window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ENTER))
        // Held past the long press (650 ms), and on for less than a second one would take.
        key(KeyEvent.ACTION_DOWN)
        val held = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < held) {
            app.idle(2)
            key(KeyEvent.ACTION_UP)
            key(KeyEvent.ACTION_DOWN)
        }
        key(KeyEvent.ACTION_UP)
        // A click after the release would come within a fifth of a second and pause.
        val until = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < until) app.idle()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun aPlexFilmPlaysTheTranscodersStreamFromItsResumeOffset() {
        // The account's server token, as Plex Link leaves it saved.
        runBlocking { store.saveSession(MediaServerSession(MediaServerProviderType.PLEX, plex.url, "4101", "viewer", "plex-server-viewer", "device-1", null)) }
        app = app.restart()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Media Server")
        val player = playFilm("Copper Sky")
        // plex.json: a duration of 1:40:00 and a viewOffset of 30:00.
        assertEquals(6_000_000L, player.duration)
        assertEquals(1_800_000.0, player.currentPosition.toDouble(), 5_000.0)
    }
}
