/*
 * Exercises the Settings pages from the home screen. It covers a playback option and the theme
 * kept over a restart, the density setting scaling the layout, and creating and switching
 * profiles. It also covers clearing the content cache and hiding, pinning and ordering live
 * categories. signIn saves credentials and the release notice before launch, and openHome records
 * each driver in running so tearDown closes the last one. Selection, enabled state and category
 * rows are read from the Compose semantics tree through textsUnder, which gathers a node's text
 * and the text of every node under it.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinThemePreference
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = XtreamStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(context)
    private val settings = BelvaLinSettingsStore(context)

    @Before
    fun signIn() {
        runBlocking { credentials.saveCredentials(server.url, server.username, server.password, markUsed = true) }
        // Stored before any launch as the last release notice seen, using the running build's
        // version name.
        settings.saveLastSeenReleaseNotice(BuildConfig.VERSION_NAME)
    }

    // Closed after each test, pass or fail, so nothing it posted is left for the next one.
    private var running: AppDriver? = null

    @After
    fun tearDown() {
        running?.close()
        server.close()
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
    }

    /**
     * Defaults to a fresh launch. Passing app.restart() lets the restarted driver go through the
     * same wait and be closed in tearDown.
     */
    private fun openHome(app: AppDriver = AppDriver.launch()): AppDriver =
        app.apply {
            running = this
            waitUntil("the home screen") { findTag("home-section") != null }
        }

    /**
     * Matches Settings and the page name exactly, so longer labels containing them are skipped;
     * requireNotNull fails the test at once if either is missing.
     */
    private fun openSettings(app: AppDriver, page: String) {
        app.click(requireNotNull(app.findText("Settings", exact = true)))
        app.waitUntil(page) { app.findText(page, exact = true) != null }
        app.click(requireNotNull(app.findText(page, exact = true)))
    }

    /**
     * True when some selected node has the label as one whole text somewhere under it, so the
     * check follows the option's own row rather than text elsewhere.
     */
    private fun isSelected(app: AppDriver, label: String): Boolean = app.nodes().any { node ->
        node.config.getOrNull(SemanticsProperties.Selected) == true && label in textsUnder(node)
    }

    /**
     * Walks depth first, taking a node's own texts before its children's in order, so the first
     * entry for a row is its title.
     */
    private fun textsUnder(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::textsUnder)

    @Test
    fun aPlaybackSettingAndTheThemeAreKeptAfterARestart() {
        val app = openHome()
        openSettings(app, "Playback")
        app.waitForText("15 seconds")
        app.click("15 seconds")
        assertTrue(isSelected(app, "15 seconds"))
        openSettings(app, "Interface")
        app.waitForText("Graphite")
        app.click("Graphite")
        // The Graphite option is stored as DARK_GLASS.
        assertEquals(BelvaLinThemePreference.DARK_GLASS, BelvaLinThemeController.currentTheme)

        // The restarted app must read the theme back from the store, not from the controller.
        BelvaLinThemeController.setTheme(BelvaLinThemePreference.STEEL_BLUE)
        val restarted = openHome(app.restart())
        assertEquals(BelvaLinThemePreference.DARK_GLASS, BelvaLinThemeController.currentTheme)
        openSettings(restarted, "Playback")
        restarted.waitForText("15 seconds")
        assertTrue(isSelected(restarted, "15 seconds"))
        // Only the chosen seek interval is selected; 30 seconds is not.
        assertFalse(isSelected(restarted, "30 seconds"))
    }

    @Test
    fun theDensitySettingChangesTheDensityTheScreensAreGiven() {
        val app = openHome()
        // The left edge of the home section, that is the width of what sits to its left, measured
        // under the standard density.
        val sidebarWidth = app.findTag("home-section")!!.boundsInRoot.left
        openSettings(app, "Interface")
        app.waitForText("Compact")
        app.click("Compact")
        app.waitUntil("the compact layout") { app.findTag("home-section")!!.boundsInRoot.left < sidebarWidth }
        // Compact gives 0.84 of the standard figure within one pixel, so a left edge of 200
        // becomes 168.
        assertEquals(sidebarWidth * 0.84f, app.findTag("home-section")!!.boundsInRoot.left, 1f)

        app.click("Standard")
        // Choosing Standard must bring back the exact original edge.
        app.waitUntil("the standard layout") { app.findTag("home-section")!!.boundsInRoot.left == sidebarWidth }
    }

    @Test
    fun aNewProfileIsCreatedInSettingsAndChosenInTheSwitcher() {
        val app = openHome()
        openSettings(app, "Profiles")
        app.waitForText("Turn on profiles")
        app.click("Turn on profiles")
        app.waitForText("Add profile")
        app.click("Add profile")
        // The create form has a single editable field, so single() fails if another appears.
        app.typeInto(app.editableFields().single(), "Guest")
        app.click("Create profile")
        app.waitForText("Guest")
        val store = BelvaLinProfileStore(context)
        // Main is listed first and stays active until the switcher is used; Guest is appended
        // after it.
        assertEquals(listOf("Main", "Guest"), store.loadState().profiles.map { it.name })
        assertEquals("Main", store.loadState().activeProfile?.name)

        app.click(requireNotNull(app.findText("Home", exact = true)))
        // The profile button is the only child of the home-profile node.
        app.click(app.findTag("home-profile")!!.children.single())
        app.waitForText("Who's watching?")
        app.click("Guest")
        app.waitUntil("the switcher to close") { app.findText("Who's watching?") == null }
        assertEquals("Guest", store.loadState().activeProfile?.name)
    }

    @Test
    fun theDiagnosticsPageClearsTheCachedContentAndSaysSo() {
        // The catalogue is fetched and cached before the app launches, so the Diagnostics page has
        // files to clear.
        val account = runBlocking { XtreamClient.authenticate(server.url, server.username, server.password).getOrThrow() }
        val session = XtreamSession(server.url, server.username, server.password, account)
        runBlocking { XtreamContentRepository.refresh(context, session).getOrThrow() }
        val cache = File(context.filesDir, "belvalin_iptv_content")
        // listFiles returns null for a missing directory, and orEmpty turns that into an empty
        // array, which fails this check.
        assertTrue(cache.listFiles().orEmpty().isNotEmpty())

        val app = openHome()
        openSettings(app, "Diagnostics")
        app.waitUntil("the clear button") { app.findTag("settings-clear-cache") != null }
        app.clickTag("settings-clear-cache")
        app.waitUntil("the result") { app.findTag("settings-cache-result") != null }
        assertEquals("Cleared the cached catalogue and guide.", textsUnder(app.findTag("settings-cache-result")!!).single())
        assertTrue(cache.listFiles().orEmpty().isEmpty())

        // A second clear finds nothing and reports that.
        app.clickTag("settings-clear-cache")
        app.waitForText("Nothing was cached on this device.")
    }

    @Test
    fun categoriesAreHiddenPinnedAndMovedWithinTheirGroup() {
        val app = openHome()
        openSettings(app, "IPTV content")
        app.waitForText("Hide, pin and reorder")
        app.click("Hide, pin and reorder")
        app.waitForText("Kids")
        val account = runBlocking { XtreamClient.authenticate(server.url, server.username, server.password).getOrThrow() }
        val session = XtreamSession(server.url, server.username, server.password, account)
        val store = BelvaLinIptvCategoryStore(context)
        // Reloads the store on each call, so every check reads what the screen saved last.
        val load = { store.load(session, BelvaLinIptvCategorySection.LIVE_TV) }
        val ids = runBlocking { XtreamContentRepository.getLiveCategories(context, session).getOrThrow() }
            .associate { it.name to it.id }

        // Pinning Kids lifts it above News and Sport; it is alone in its group, so it cannot move.
        clickInRow(app, "Kids", "Pin")
        assertEquals(setOf(ids["Kids"]), load().pinnedIds)
        assertEquals(listOf("Kids", "News", "Sport"), rowTitles(app))
        assertFalse(isEnabled(app, "Kids", "Up") || isEnabled(app, "Kids", "Down"))

        // News moves down past Sport, not into the pinned group.
        clickInRow(app, "News", "Down")
        assertEquals(listOf("Kids", "Sport", "News"), rowTitles(app))
        assertEquals(listOf(ids["Kids"], ids["Sport"], ids["News"]), load().orderedIds)

        // Hidden categories stay listed; the last visible one cannot be hidden.
        listOf("Kids", "Sport", "News").forEach { clickInRow(app, it, "Hide") }
        // Kids and Sport are hidden. The click on News, the only one left visible, leaves it
        // shown, so exactly two ids are saved.
        assertEquals(setOf(ids["Kids"], ids["Sport"]), load().hiddenIds)
    }

    /**
     * A row is a node whose direct children give texts, the first being one of the three category
     * names, and which has exactly four children with a Role. rowTitles relies on nodes() listing
     * the rows top to bottom.
     */
    private fun categoryRows(app: AppDriver): List<SemanticsNode> = app.nodes().filter { node ->
        val texts = node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        texts.isNotEmpty() && node.children.count { it.config.getOrNull(SemanticsProperties.Role) != null } == 4 &&
            texts.first() in setOf("News", "Sport", "Kids")
    }

    private fun rowTitles(app: AppDriver) = categoryRows(app).map { textsUnder(it).first() }

    private fun button(app: AppDriver, row: String, action: String): SemanticsNode =
        categoryRows(app).first { textsUnder(it).first() == row }.children.first { action in textsUnder(it) }

    private fun clickInRow(app: AppDriver, row: String, action: String) = app.click(button(app, row, action))

    private fun isEnabled(app: AppDriver, row: String, action: String) =
        button(app, row, action).config.getOrNull(SemanticsProperties.Disabled) == null
}
