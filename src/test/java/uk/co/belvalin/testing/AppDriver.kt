/*
 * Drives MainActivity under Robolectric by stepping the main looper and the shadow clock, reading
 * the Compose semantics trees of every window and invoking semantics actions to click, long-click
 * and type. Every action and wait ends in idle. idle runs the due main-looper tasks, measures
 * every Compose root, sleeps briefly for other threads and moves the clock by clockStepMs. launch
 * and close keep a list of open drivers in the companion, so closeAll can shut every activity a
 * test left open and let its cancelled work drain before the next test.
 */
package uk.co.belvalin.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.android.controller.ActivityController
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.MainActivity
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import java.io.File
import java.time.Duration

/** Drives MainActivity under Robolectric through the Compose semantics tree. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    /**
     * restart returns a new driver, so a reference to the old one keeps pointing at the closed
     * activity.
     */
    val activity: MainActivity get() = controller.get()

    /**
     * How far the clock moves on in each idle round: a frame by default, as on a device, so frames
     * and short delays come due; 0 keeps it still. A player and the delays around it (progress
     * reports, seek previews) only move on with the clock.
     */
    var clockStepMs = 16L

    /**
     * Lets the main looper run, then waits a little for work on other threads. Compose is measured
     * and laid out each round, as a frame would, so lazy lists and BoxWithConstraints compose.
     */
    fun idle(rounds: Int = 1) = repeat(rounds) {
        // The looper runs and the roots are laid out both before and after the clock step. Work
        // that the first pass posts or brings due then runs in the second pass with a fresh
        // layout.
        runMainLooper()
        windowViews().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
        // A short real sleep gives work on other threads time to post its results to the main
        // looper.
        Thread.sleep(20)
        if (clockStepMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(clockStepMs))
        runMainLooper()
        windowViews().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Runs what the main looper has due; a progress indicator asks for frames forever, so at most
     * 200 tasks (the looper's own idle calls would never return).
     */
    private fun runMainLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(200) {
            // Stops as soon as nothing is due. The cap of 200 only bounds a round that never goes
            // idle.
            if (looper.isIdle) return
            looper.runOneTask()
        }
    }

    /** Idles until [condition] holds; fails with the texts on screen after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Uses wall-clock time rather than the shadow clock that idle moves, so the timeout is
        // real time.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            // The condition is tested after each idle and before the deadline check, so a
            // condition that holds on the last round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $what; on screen: ${texts()}")
            }
            Thread.sleep(30)
        }
    }

    /**
     * Matches any text or content description that contains text, not only an exact match.
     */
    fun waitForText(text: String, timeoutMs: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMs) { findText(text) != null }

    /** Every node of the semantics trees (merged nodes left unmerged): the activity's, then its dialogs'. */
    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // In the unmerged tree a button's text is its own node, so findText returns that node and
        // click climbs from it to the clickable parent.
        windowViews().flatMap(::roots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** The root view of every window shown: the activity's first, then dialogs in the order they opened. */
    fun windowViews(): List<View> {
        // Reads WindowManagerGlobal's private mViews list by reflection to get the root view of
        // every window, dialogs included.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        val decor = activity.window.decorView
        // The decor view goes first and is filtered out of the rest, so last() is the window
        // opened most recently.
        return listOf(decor) + views.filterIsInstance<View>().filter { it !== decor && it.isAttachedToWindow }
    }

    /** Every view of type [T] in the windows shown. */
    inline fun <reified T : View> findViews(): List<T> = windowViews().flatMap(::viewTree).filterIsInstance<T>()

    /** [view] and every view under it. */
    fun viewTree(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewTree(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Lists both shown text and the contents of text fields, which is what the failure messages
     * print.
     */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /**
     * The first node in tree order wins, so a short text may match a longer one that appears
     * earlier.
     */
    fun findText(text: String, exact: Boolean = false): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exact) it.text == text else it.text.contains(text) } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { if (exact) it == text else it.contains(text) }
    }

    fun findTag(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Clicks the node holding [text], or the nearest clickable ancestor of it. */
    fun click(text: String) = click(requireNotNull(findText(text)) { "No \"$text\" on screen: ${texts()}" })

    fun clickTag(tag: String) = click(requireNotNull(findTag(tag)) { "No tag $tag on screen: ${texts()}" })

    /** Presses back on the window on top: a dialog when one is showing, otherwise the activity. */
    fun back() {
        val dialog = ShadowDialog.getLatestDialog()
        // A dialog that exists but is not showing is skipped, and the press goes to the activity's
        // dispatcher instead.
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Presses and releases [keyCode] in the window on top, as a remote's key would arrive. */
    fun press(keyCode: Int) {
        val window = windowViews().last()
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** Long-presses the node holding [text], or the nearest ancestor that takes a long press. */
    fun longClick(text: String) {
        var current: SemanticsNode? = requireNotNull(findText(text)) { "No \"$text\" on screen: ${texts()}" }
        // Climbs through parents until a node has a long-click action, in the same way click
        // climbs for OnClick.
        while (current != null && current.config.getOrNull(SemanticsActions.OnLongClick) == null) current = current.parent
        requireNotNull(current) { "Nothing long-clickable around \"$text\"" }
        current.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        // Walks up from node until some ancestor has an OnClick action, since a text node itself
        // often has none.
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) current = current.parent
        requireNotNull(current) { "Nothing clickable around ${node.config}" }
        // Invoking the action calls its handler directly without touch dispatch, so the node's
        // position and anything covering it make no difference.
        current.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The text fields on screen, in layout order. */
    fun editableFields(): List<SemanticsNode> = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    fun typeInto(field: SemanticsNode, value: String) {
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Types into the text field whose label, placeholder or tag holds [label]. */
    fun type(label: String, value: String) {
        // Takes the first editable node whose tag equals label, or that has any text or
        // description under it containing label. A label that is part of an earlier field's label
        // therefore picks that earlier field.
        val field = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                (node.config.getOrNull(SemanticsProperties.TestTag) == label ||
                    allTextsUnder(node).any { it.contains(label) })
        } ?: throw AssertionError("No field \"$label\" on screen: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * Gathers the texts and content descriptions of node and of every node below it, which is
     * where a field's label and placeholder sit.
     */
    private fun allTextsUnder(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::allTextsUnder)

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE) for a true picture). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from being given a zero size, which it rejects, when
        // the view has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun restart(): AppDriver {
        // close removes this driver from launched, and launch adds the new one.
        close()
        return launch()
    }

    /**
     * Closes the activity and lets the work it cancels finish, so none of it holds on into the next
     * test: with the clock moving, that includes a frame Compose's main dispatcher (which outlives
     * the test) still waits for.
     */
    fun close() {
        // Removed before anything else, so a driver whose destroy throws is still dropped from the
        // list.
        launched -= this
        // A second close on the same driver does nothing.
        if (activity.isDestroyed) return
        controller.pause().stop().destroy()
        // 32 steps of 16 ms, about half a second of shadow time, running the looper after each
        // step so that cancelled work can finish.
        repeat(32) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            runMainLooper()
            Thread.sleep(5)
        }
    }

    companion object {
        private val launched = mutableListOf<AppDriver>()

        /** Starts MainActivity; this version's release notice counts as seen, so it covers no screen under test. */
        fun launch(): AppDriver {
            // Saves the current version as the last release notice seen before the activity is
            // built, so the activity finds it on launch.
            BelvaLinSettingsStore(RuntimeEnvironment.getApplication()).saveLastSeenReleaseNotice(BuildConfig.VERSION_NAME)
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { launched += it }
        }

        /**
         * Closes every app a test left open, failed tests' included; each test class calls it in its
         * @After, since a frame left waiting stalls every later test's main dispatcher.
         */
        fun closeAll() = launched.toList().forEach(AppDriver::close)

        /**
         * Stops at the first Compose root on each branch, so a root is never searched for roots
         * nested inside it.
         */
        private fun roots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
