package uk.co.belvalin.ui.home

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val panel = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)

    @After
    fun tearDown() {
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
        panel.close()
    }

    @Test
    fun searchFindsItemsAFilterNarrowsThemAndAResultOpens() {
        runBlocking { credentials.saveCredentials(panel.url, panel.username, panel.password, markUsed = true) }
        val app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Search")
        app.waitForText("Enter at least two characters, then press Search.")

        app.search("harbour")
        app.waitUntil("the results") { app.findText("Harbour Street", exact = true) != null }
        assertNotNull(app.findText("Harbour News", exact = true))
        app.click(app.option("Live TV")!!)
        app.waitUntil("the live TV results only") { app.findText("Harbour Street", exact = true) == null }
        assertNotNull(app.findText("Harbour News", exact = true))
        app.click(app.option("All")!!)
        app.waitUntil("every result again") { app.findText("Harbour Street", exact = true) != null }

        app.search("zzz")
        app.waitForText("No IPTV results")

        app.search("harbour")
        app.waitUntil("the results") { app.findText("Harbour Street", exact = true) != null }
        app.click(app.findText("Harbour Street", exact = true)!!)
        app.waitUntil("the series opened") { app.selectedTab() == "Series" }
        app.close()
        app.idle(5)
    }
}
