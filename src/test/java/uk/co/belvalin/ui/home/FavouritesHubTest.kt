/*
 * Drives the whole app through AppDriver to check the Favourites hub for an XtreamStandIn server.
 * Its favourites are seeded straight into XtreamCredentialStore, BelvaLinMovieFavouriteStore and
 * BelvaLinFavouriteStore before launch. Each test saves credentials, adds its favourites,
 * launches, waits for the home screen and opens Favourites. tearDown closes the app, undoes in
 * those stores what the tests saved, and then closes the server.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class FavouritesHubTest {
    /**
     * Started as the instance is built, and JUnit makes one instance per test, so each test has
     * its own server.
     */
    private val server = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    private val movies = BelvaLinMovieFavouriteStore(context)
    private val liveFavourites = BelvaLinFavouriteStore(context)
    /**
     * A getter, so each read builds a new XtreamSession from the server's address and login.
     */
    private val session
        get() = XtreamSession(server.url, server.username, server.password, XtreamAccount(true, server.username, "Active", null, 0, 1, server.url))

    @After
    fun tearDown() {
        // The app is closed before the stores are cleared beneath it.
        AppDriver.closeAll()
        runBlocking {
            movies.removeMovie(session, "502")
            // Toggling each category that load reports removes it again.
            liveFavourites.load(session).categories.forEach { liveFavourites.toggleCategory(session, XtreamCategory(it.id, it.name)) }
            // Every saved credential is removed, not only the one these tests added.
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
        }
        server.close()
    }

    @Test
    fun theHubListsAFavouriteMovieAndOpensItsDetails() {
        runBlocking {
            credentials.saveCredentials(server.url, server.username, server.password, markUsed = true)
            // Adds movie 502, which tearDown removes by the same id.
            movies.toggleMovie(session, XtreamMovie("502", "Northbound", null, "20", "mkv", "6.8", "2021"))
        }
        val app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Favourites")
        // The hub opens on its Live TV section, where nothing is saved.
        app.waitUntil("the live favourites") { app.findText("Nothing saved yet") != null }
        // The hub's own Movies tab, after the sidebar's.
        app.click(app.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Movies" } })
        app.waitUntil("the favourite movie") { app.findText("Northbound", exact = true) != null }
        app.click(app.findText("Northbound", exact = true)!!)
        app.waitUntil("the movie's details") { app.findTag("movie-play") != null }
        // Opening the details from the hub leaves the main tab on Movies.
        assertEquals("Movies", app.selectedTab())
    }

    @Test
    fun aFavouriteLiveCategoryOpensLiveTvAtThatCategory() {
        runBlocking {
            credentials.saveCredentials(server.url, server.username, server.password, markUsed = true)
            // The categories are saved in this order, Sport and then Kids.
            listOf(XtreamCategory("11", "Sport"), XtreamCategory("12", "Kids")).forEach { liveFavourites.toggleCategory(session, it) }
        }
        val app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Favourites")
        app.waitUntil("the favourite categories") { app.findText("Kids", exact = true) != null }
        // With the store unable to write, holding OK on a category keeps it and says so. The store's file lies where
        // the first app of this run put it, and was written last; a folder where its next copy goes blocks that write.
        val storeFile = File(System.getProperty("java.io.tmpdir")).listFiles { dir -> dir.name.startsWith("robolectric-") }!!
            .flatMap { dir -> dir.walk().filter { it.name == "belvalin_favourites.preferences_pb" }.toList() }
            .maxBy { it.lastModified() }
        // apply returns the File, which is kept so the folder can be removed again below.
        val blocked = File("$storeFile.tmp").apply { mkdirs() }
        // The long click tries to drop Sport from the favourites, and the blocked write refuses
        // it.
        app.longClick("Sport")
        app.waitForText("Could not update this category. Try again.")
        assertNotNull(app.findText("Sport", exact = true))
        // Removing the folder lets later writes, including tearDown's toggles, reach the file
        // again.
        blocked.delete()
        // Both are pinned in Live TV with Sport first, so Kids opens only when the pick is handed on.
        app.click(app.findText("Kids", exact = true)!!)
        // The wait needs both the Live TV tab and "Little Lanterns" on screen, since the tab alone
        // does not show which category opened.
        app.waitUntil("Live TV at Kids") { app.selectedTab() == "Live TV" && app.findText("Little Lanterns") != null }
    }
}
