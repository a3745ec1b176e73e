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
        try { app.waitUntil("the home screen") { app.findTag("home-section") != null } } catch (e: AssertionError) {
            Thread.getAllStackTraces().forEach { (t, st) -> if (st.any { it.className.startsWith("uk.co.belvalin") || it.className.contains("okhttp") }) { println("THREAD ${t.name}"); st.take(40).forEach { println("   $it") } } }
            throw e
        }
        app.click("Search")
        app.waitForText("Enter at least two characters, then press Search.")

        app.search("harbour")
        app.waitUntil("the results") { app.layout(); app.find("Harbour Street") != null }
        assertNotNull(app.find("Harbour News"))
        app.click(app.option("Live TV")!!)
        app.waitUntil("the live TV results only") { app.layout(); app.find("Harbour Street") == null }
        assertNotNull(app.find("Harbour News"))
        app.click(app.option("All")!!)
        app.waitUntil("every result again") { app.layout(); app.find("Harbour Street") != null }

        app.search("zzz")
        app.waitForText("No IPTV results")

        app.search("harbour")
        app.waitUntil("the results") { app.layout(); app.find("Harbour Street") != null }
        app.click(app.find("Harbour Street")!!)
        app.waitUntil("the series opened") { app.selectedTab() == "Series" }
        app.close()
        app.idle(5)
    }
}
