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
import org.robolectric.android.controller.ActivityController
import uk.co.belvalin.MainActivity
import java.io.File
import java.time.Duration

/** Drives MainActivity under Robolectric through the Compose semantics tree. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /**
     * Lets the main looper run, then waits a little for work on other threads. Compose lays out
     * changed content when it draws, which Robolectric's windows don't, so the layout is run here
     * (lazy lists compose their items in it).
     */
    fun idle(rounds: Int = 1) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        windowViews().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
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

    /**
     * Like [waitUntil], but the main looper's clock moves on a frame each round, so layout passes
     * (which lazy lists need to compose their items) and short delays run.
     */
    fun waitAdvancing(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) =
        waitUntil(what, timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            condition()
        }

    fun waitForText(text: String, timeoutMs: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMs) { findText(text) != null }

    /** Every node of the semantics trees of all windows, dialogs included (merged nodes left unmerged). */
    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        windowViews().flatMap(::roots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** The root view of each window on screen, the activity's first, then dialogs in the order they opened. */
    fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.ifEmpty { listOf(activity.window.decorView) }
    }

    /** The views of [type] in every window, e.g. a player's PlayerView. */
    fun <T : View> views(type: Class<T>): List<T> {
        fun find(view: View): List<T> = listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it)) } else emptyList()
        return windowViews().flatMap(::find)
    }

    /** Presses and releases [keyCode] in the top window, as a remote's key would arrive. */
    fun pressKey(keyCode: Int) {
        val window = windowViews().last()
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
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
        controller.pause().stop().destroy()
        return launch()
    }

    fun close() {
        controller.pause().stop().destroy()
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
