package uk.co.belvalin.ui.home

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import uk.co.belvalin.testing.AppDriver

// Helpers the search, watchlist and favourites screen tests share.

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

/** The selectable button (a filter or section tab, not the sidebar) labelled exactly [text]. */
internal fun AppDriver.option(text: String): SemanticsNode? = allNodes().lastOrNull { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
        generateSequence(node) { it.parent }.take(4).any {
            it.config.getOrNull(SemanticsProperties.Selected) != null && it.config.getOrNull(SemanticsProperties.Role) != Role.Tab
        }
}

/** Types [query] into the search field and submits it with the keyboard's Search key. */
internal fun AppDriver.search(query: String) {
    val field = editableFields().single()
    typeInto(field, query)
    field.config[SemanticsActions.OnImeAction].action!!.invoke()
    idle()
}
