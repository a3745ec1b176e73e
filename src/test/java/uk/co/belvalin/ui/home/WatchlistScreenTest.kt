package uk.co.belvalin.ui.home

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.BelvaLinWatchlistStore
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class WatchlistScreenTest {
    private val panel = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    private val watchlist = BelvaLinWatchlistStore(context)

    @After
    fun tearDown() {
        runBlocking {
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
            watchlist.observe(null).first().forEach { watchlist.setSaved(null, it, false) }
        }
        panel.close()
    }

    @Test
    fun theWatchlistKeepsWhatWasAddedAfterARestartAndOpensIt() {
        runBlocking { credentials.saveCredentials(panel.url, panel.username, panel.password, markUsed = true) }
        var app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Search")
        app.search("the")
        listOf("The Quiet Lighthouse", "Under the Moor").forEachIndexed { index, title ->
            app.waitUntil(title) { app.findText(title, exact = true) != null }
            app.longClick(title)
            app.waitUntil("the actions of $title") { app.findText("Add to watchlist", exact = true) != null }
            app.click(app.findText("Add to watchlist", exact = true)!!)
            app.waitUntil("$title saved") { runBlocking { watchlist.observe(null).first() }.size == index + 1 }
        }

        app = app.restart()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Watchlist")
        // Titles are offered once the panel's catalogue has them; until then they read as unavailable.
        app.waitUntil("the saved titles") { app.findText("Under the Moor", exact = true) != null && app.findText("Reconnect or retry IPTV.", exact = true) == null }
        assertNotNull(app.findText("2 saved", exact = true))
        app.click(app.findText("The Quiet Lighthouse", exact = true)!!)
        app.waitUntil("the movie opened") { app.selectedTab() == "Movies" }
        app.click("Watchlist")
        app.waitUntil("the series") { app.findText("Under the Moor", exact = true) != null && app.findText("Reconnect or retry IPTV.", exact = true) == null }
        app.click(app.findText("Under the Moor", exact = true)!!)
        app.waitUntil("the series opened") { app.selectedTab() == "Series" }
        app.close()
        app.idle(5)
    }
}
