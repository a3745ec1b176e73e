package uk.co.belvalin.ui.home

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class DiscoveryScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val panel = XtreamStandIn().apply { start() }
    private val jellyfin = JellyfinStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(context)
    private val servers = MediaServerCredentialStore(context)

    @After
    fun tearDown() {
        runBlocking {
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
            servers.clearSession()
            BelvaLinDiscoveryStore(context).reset(null)
        }
        jellyfin.close()
        panel.close()
    }

    private fun openForYou(): AppDriver {
        val app = AppDriver.launch()
        app.waitForText("For you")
        app.click("For you")
        app.waitUntil("the discovery grid") { app.findTag("discovery-grid") != null }
        return app
    }

    @Test
    fun discoveryShowsTheServersTitlesHidesOneAndOpensAnother() {
        runBlocking { servers.saveSession(MediaServerClient.authenticate(jellyfin.url, "viewer", "secret", "device-1").getOrThrow()) }
        val app = openForYou()
        assertNotNull(app.findText("Highly rated in your library"))
        // Not for me, from the card's held-OK menu, takes the title off the grid.
        app.longClick("Copper Sky")
        app.click("Not for me")
        app.waitUntil("Copper Sky to be hidden") { app.findText("Copper Sky") == null }
        app.click("Harbour Lights")
        app.waitUntil("the media server item to open") { app.findTag("discovery-grid") == null }
    }

    @Test
    fun tonightGivesAPickForTheChosenMoodAndOpensIt() {
        runBlocking { credentials.saveCredentials(panel.url, panel.username, panel.password, markUsed = true) }
        val app = openForYou()
        app.click("Tonight")
        app.clickTag("tonight-mood")
        app.click("Gripping")
        app.waitForText("Harbour Street · S01E01")
        assertNotNull(app.findText("First available episode · Gripping"))
        app.click("Harbour Street · S01E01")
        app.waitUntil("the series to open") { app.findTag("tonight-screen") == null }
    }
}
