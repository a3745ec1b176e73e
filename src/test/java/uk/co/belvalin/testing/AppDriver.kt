package uk.co.belvalin.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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

/** Drives MainActivity under Robolectric through the Compose semantics tree. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper run, then waits a little for work on other threads. */
    fun idle(rounds: Int = 1) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        // Compose measures and places changed content in the draw pass, which Robolectric does not
        // run, so the roots are laid out here (lazy lists compose their items only then).
        if (!activity.isDestroyed) roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(20)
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

    fun waitForText(text: String, timeoutMs: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMs) { findText(text) != null }

    /** Every node of the semantics tree (merged nodes left unmerged). */
    fun nodes(): List<SemanticsNode> {
        val root = roots(activity.window.decorView).firstOrNull() ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return all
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

    /** Closes the activity and runs what its teardown posted, so no dispatch is left pending for the next test. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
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
