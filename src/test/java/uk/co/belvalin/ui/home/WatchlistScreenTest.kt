package uk.co.belvalin.ui.home

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
        val field = app.editableFields().single()
        app.typeInto(field, "the")
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        listOf("The Quiet Lighthouse", "Under the Moor").forEachIndexed { index, title ->
            app.waitUntil(title) { app.layout(); app.find(title) != null }
            app.longClick(app.find(title)!!)
            app.waitUntil("the actions of $title") { app.find("Add to watchlist") != null }
            app.click(app.find("Add to watchlist")!!)
            app.waitUntil("$title saved") { runBlocking { watchlist.observe(null).first() }.size == index + 1 }
        }

        app.close()
        app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Watchlist")
        // Titles are offered once the panel's catalogue has them; until then they read as unavailable.
        app.waitUntil("the saved titles") { app.layout(); app.find("Under the Moor") != null && app.find("Reconnect or retry IPTV.") == null }
        assertEquals("2 saved", app.find("2 saved")?.config?.get(SemanticsProperties.Text)?.single()?.text)
        app.click(app.find("The Quiet Lighthouse")!!)
        app.waitUntil("the movie opened") { app.selectedTab() == "Movies" }
        app.click("Watchlist")
        app.waitUntil("the series") { app.layout(); app.find("Under the Moor") != null && app.find("Reconnect or retry IPTV.") == null }
        app.click(app.find("Under the Moor")!!)
        app.waitUntil("the series opened") { app.selectedTab() == "Series" }
        app.close()
    }
}

/** Every node of the activity's and its dialogs' semantics trees. */
internal fun AppDriver.allNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
    fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    val all = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        all += node
        node.children.forEach(::walk)
    }
    views.filterIsInstance<View>().filter { it.isAttachedToWindow }.flatMap(::roots)
        .forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return all
}

/** Lays out every window, as a frame would, so lazy grids compose the items they show. */
internal fun AppDriver.layout() {
    fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
}

/** The last node, dialogs included, whose text is exactly [text]. */
internal fun AppDriver.find(text: String): SemanticsNode? =
    allNodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

internal fun AppDriver.longClick(node: SemanticsNode) {
    var current: SemanticsNode? = node
    while (current != null && current.config.getOrNull(SemanticsActions.OnLongClick) == null) current = current.parent
    requireNotNull(current).config[SemanticsActions.OnLongClick].action!!.invoke()
    idle()
}

/** The label of the sidebar entry that is selected. */
internal fun AppDriver.selectedTab(): String? = nodes().firstOrNull {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.config.getOrNull(SemanticsProperties.Selected) == true
}?.children?.firstNotNullOfOrNull { child -> child.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
