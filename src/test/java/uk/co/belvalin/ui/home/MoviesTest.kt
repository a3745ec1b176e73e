package uk.co.belvalin.ui.home

import android.view.KeyEvent
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private val server = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    private val session
        get() = XtreamSession(server.url, server.username, server.password, XtreamAccount(true, server.username, "Active", null, 0, 1, server.url))

    /**
     * Stays null until openMovies runs, so tearDown still works for a test that fails before
     * launch; the restart test replaces it.
     */
    private var app: AppDriver? = null

    @After
    fun tearDown() {
        // Closing the activity closes a player left open, so its window goes with it.
        app?.close()
        runBlocking {
            // DataStores outlive the test's application: what the screens saved is removed here.
            listOf("501", "502", "503").forEach { id ->
                BelvaLinPlaybackStore(context).clearMovieProgress(session, id)
                BelvaLinWatchedStore(context).setMovieWatched(session, id, false)
                BelvaLinMovieFavouriteStore(context).removeMovie(session, id)
            }
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
        }
        server.close()
    }

    private fun openMovies(): AppDriver {
        runBlocking { credentials.saveCredentials(server.url, server.username, server.password, markUsed = true) }
        val app = AppDriver.launch().also { app = it; it.clockStepMs = 16 }
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Movies")
        // Northbound is listed when the catalogue first opens; the Comedy test waits for it to go
        // as the sign that the category has changed.
        app.waitUntil("the movie catalogue") { app.findText("Northbound") != null }
        return app
    }

    private fun AppDriver.player() = findViews<PlayerView>().singleOrNull()?.player

    @Test
    fun aMovieFromItsCategoryPlaysTheStandInsStream() {
        val app = openMovies()
        app.click("Comedy")
        app.waitUntil("the Comedy category") { app.findText("Northbound") == null }
        app.click("Soup of the Day")
        app.waitUntil("the details") { app.findTag("movie-play") != null }
        app.clickTag("movie-play")
        app.waitUntil("the player") { app.player() != null }
        assertEquals("${server.url}/movie/viewer/secret/503.mp4", app.player()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The stream runs for the movie's running time in panel.json, 01:32:00.
        app.waitUntil("the movie's running time") { app.player()!!.duration == 5_520_000L }
    }

    @Test
    fun aStoppedMovieIsResumedWhereItWasLeftAfterARestart() {
        val app = openMovies()
        app.click("Northbound")
        app.waitUntil("the details") { app.findTag("movie-play") != null }
        app.clickTag("movie-play")
        // 6,960,000 ms is 116 minutes.
        app.waitUntil("the Matroska stream's running time, 01:56:00") { app.player()?.duration == 6_960_000L }
        // Two steps of the 30 s seek interval, then Back stops the movie and saves where it was.
        app.waitUntil("the player to take keys") {
            // The key is pressed again on each poll, because the player may not take keys at
            // first; the wait stops at the first poll that reaches 60,000 ms.
            app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            app.player()!!.currentPosition >= 60_000
        }
        app.press(KeyEvent.KEYCODE_BACK)
        // Resume 01:00 is the saved 60,000 ms shown as minutes and seconds.
        app.waitUntil("the resume offer") { app.findText("Resume 01:00") != null }

        // Storing the new driver in this.app lets tearDown close it; the local app still holds the
        // closed one.
        val restarted = app.restart().also { this.app = it; it.clockStepMs = 16 }
        restarted.waitUntil("the home screen") { restarted.findTag("home-section") != null }
        restarted.click("Movies")
        restarted.waitUntil("the catalogue") { restarted.findText("Northbound") != null }
        restarted.click("Northbound")
        restarted.waitUntil("the resume offer") { restarted.findTag("movie-resume") != null }
        restarted.clickTag("movie-resume")
        restarted.waitUntil("the player") { restarted.player() != null }
        // The movie played on a little after the seeks: it starts in the second the offer showed.
        assertEquals(60L, restarted.player()!!.currentPosition / 1_000)
    }

    @Test
    fun searchFindsAMovieThatIsThenMarkedWatchedAndFavourite() {
        val app = openMovies()
        app.type("Search movies", "north")
        // The lowercase query still finds Northbound, and Soup of the Day leaving the list is the
        // sign the search applied.
        app.waitUntil("the search results") { app.findText("Soup of the Day") == null }
        assertNull(app.findText("The Quiet Lighthouse"))
        app.click("Northbound")
        app.waitUntil("the details") { app.findText("Mark Watched") != null }
        app.click("Mark Watched")
        app.click("Add Favourite")
        app.waitUntil("both marks") { app.findText("Watched", exact = true) != null && app.findText("Favourite", exact = true) != null }
        app.click("Back to Movies")
        // The favourite gives the catalogue its Favourite Movies category.
        app.waitUntil("the favourites category") { app.findText("Favourite Movies") != null }
        // 502 is Northbound, the only movie marked, so it must be the only watched id saved for
        // the session.
        assertEquals(setOf("502"), runBlocking { BelvaLinWatchedStore(context).loadWatchedMovieIds(session) })
    }
}
