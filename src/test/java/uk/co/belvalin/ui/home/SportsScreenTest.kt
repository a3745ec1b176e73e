package uk.co.belvalin.ui.home

import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.SportsStandIn
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class SportsScreenTest {
    private val panel = XtreamStandIn().apply { start() }
    private val sports = SportsStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(RuntimeEnvironment.getApplication())

    /**
     * Runs while JUnit builds the instance, before the test method and its launch, so the app sees
     * both properties and the saved credentials.
     */
    init {
        System.setProperty("belvalin.sports.url", sports.url)
        System.setProperty("belvalin.sports.logo.url", sports.url)
        runBlocking { credentials.saveCredentials(panel.url, panel.username, panel.password, markUsed = true) }
    }

    @After
    fun tearDown() {
        AppDriver.closeAll()
        System.clearProperty("belvalin.sports.url")
        System.clearProperty("belvalin.sports.logo.url")
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
        sports.close()
        panel.close()
    }

    @Test
    fun aFixtureListsTheChannelShowingItAndPlaysIt() {
        val app = AppDriver.launch()
        app.waitForText("Football")
        app.click("Football")
        app.waitForText("Premier League")
        app.click("Premier League")
        app.waitForText("Upcoming")
        app.click("Upcoming")
        app.waitForText("Tottenham Hotspur v Wolverhampton Wanderers")
        app.click("Tottenham Hotspur v Wolverhampton Wanderers")
        app.waitForText("Pitch One")
        assertNotNull(app.findText("Live: Spurs v Wolves"))
        app.click("Pitch One")
        app.waitUntil("Live TV") { app.findTag("sports-screen") == null }
        // Live TV plays Pitch One (201): the stand-in's stream, or the timeshift buffer over it.
        app.waitUntil("Pitch One playing") {
            app.findViews<PlayerView>().any { view ->
                view.player?.currentMediaItem?.localConfiguration?.uri?.toString()?.contains(Regex("/201[./]")) == true
            }
        }
    }
}
