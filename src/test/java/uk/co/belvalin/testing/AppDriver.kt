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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import uk.co.belvalin.MainActivity
import java.io.File
import java.time.Duration

/** Drives MainActivity under Robolectric through the Compose semantics tree. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /**
     * Lets the main looper run, waits a little for work on other threads, lays out the Compose
     * roots (lazy lists compose their items only then) and moves the clock on by one frame, so
     * delays and players move on.
     */
    fun idle(rounds: Int = 1) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        composeRoots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Idles until [condition] holds; fails with the texts on screen after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $what; on screen: ${texts()}")
            }
            Thread.sleep(30)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMs) { findText(text) != null }

    /** Every node of the semantics trees of the activity and its dialogs (merged nodes left unmerged). */
    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** The Compose roots of every window shown: the activity's, then dialogs' on top of it. */
    private fun composeRoots(): List<RootForTest> = windows().flatMap(::roots)

    /** The root views of every window shown, the activity's first. */
    private fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        (views as List<*>).filterIsInstance<View>()
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(activity.window.decorView)

    /** The first view of [type] in any window, e.g. a player's PlayerView. */
    fun <T : View> findView(type: Class<T>): T? {
        fun find(view: View): T? = when {
            type.isInstance(view) -> type.cast(view)
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return windows().firstNotNullOfOrNull(::find)
    }

    /** Presses back on the window on top: a dialog when one is showing, otherwise the activity. */
    fun back() {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Presses and releases a remote key ([KeyEvent] code) on the activity's focused view. */
    fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun findText(text: String, exact: Boolean = false): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exact) it.text == text else it.text.contains(text) } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { if (exact) it == text else it.contains(text) }
    }

    fun findTag(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Clicks the node holding [text], or the nearest clickable ancestor of it. */
    fun click(text: String) = click(requireNotNull(findText(text)) { "No \"$text\" on screen: ${texts()}" })

    fun clickTag(tag: String) = click(requireNotNull(findTag(tag)) { "No tag $tag on screen: ${texts()}" })

    fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) current = current.parent
        requireNotNull(current) { "Nothing clickable around ${node.config}" }
        current.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Long-presses (holds OK on) the node holding [text], or the nearest ancestor taking a long press. */
    fun longClick(text: String) {
        var current: SemanticsNode? = requireNotNull(findText(text)) { "No \"$text\" on screen: ${texts()}" }
        while (current != null && current.config.getOrNull(SemanticsActions.OnLongClick) == null) current = current.parent
        requireNotNull(current) { "Nothing takes a long press around \"$text\"" }.config[SemanticsActions.OnLongClick].action!!.invoke()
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
        val field = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                (node.config.getOrNull(SemanticsProperties.TestTag) == label ||
                    allTextsUnder(node).any { it.contains(label) })
        } ?: throw AssertionError("No field \"$label\" on screen: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun allTextsUnder(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::allTextsUnder)

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE) for a true picture). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun restart(): AppDriver {
        close()
        return launch()
    }

    /**
     * Destroys the activity, then lets the frames and tasks it left run out: Compose's main
     * dispatcher outlives the test, and a frame it still waits for would stall the next test.
     */
    fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    companion object {
        fun launch(): AppDriver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())

        private fun roots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
