package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private val server = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    /**
     * Built for the same server, user and password as the saved credentials, so it reads the same
     * episode progress the player writes.
     */
    private val session = XtreamSession(server.url, server.username, server.password, XtreamAccount(true, server.username, "Active", null, 0, 1, server.url))
    private var app: AppDriver? = null

    @After
    fun tearDown() {
        app?.close()
        runBlocking {
            // DataStores outlive the test's application: the progress the player saved is removed here.
            listOf("70201", "70202").forEach { BelvaLinSeriesPlaybackStore(context).clearEpisodeProgress(session, it) }
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
        }
        server.close()
    }

    @Test
    fun anEpisodeOfAPickedSeasonSeekedToItsEndIsWatchedAndAutoplayMovesToTheNext() {
        runBlocking { credentials.saveCredentials(server.url, server.username, server.password, markUsed = true) }
        val app = AppDriver.launch().also { app = it; it.clockStepMs = 16 }
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Series")
        app.waitUntil("the series catalogue") { app.findText("Harbour Street") != null }
        app.click("Harbour Street")
        app.waitUntil("the seasons") { app.findText("Season 2") != null }
        app.click("Season 2")
        app.waitUntil("the season's episodes") { app.findText("1. Ebb") != null }
        app.click("1. Ebb")
        // The seek bar takes a position once the player knows the running time; a second from the end is past 95%.
        app.waitUntil("the seek to the end") {
            // The node is looked up again on every poll. The == true turns a missing seek bar or a
            // refused position into false, so the wait retries until the action is accepted.
            app.nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetProgress) != null }
                ?.let { it.config[SemanticsActions.SetProgress].action!!.invoke(0.9995f) } == true
        }
        app.waitUntil("the episode marked watched") {
            // Reads the store directly, so the test passes only once the watched flag for 70201,
            // the episode 1. Ebb, is saved.
            runBlocking { BelvaLinSeriesPlaybackStore(context).loadEpisodeProgress(session, "70201") }?.watched == true
        }
        // A lambda, so the current player's URI is read again on each poll as the next episode
        // replaces the media item.
        val uri = { app.findViews<PlayerView>().singleOrNull()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        app.waitUntil("the next episode") { uri() == "${server.url}/series/viewer/secret/70202.mp4" }
    }
}
