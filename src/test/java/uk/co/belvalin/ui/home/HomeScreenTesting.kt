/*
 * Extension functions on AppDriver that read the sidebar's selected entry, find a selectable
 * filter or section button by its exact label, and type and submit a search.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import uk.co.belvalin.testing.AppDriver

// Helpers the search and watchlist screen tests share.

/** The label of the sidebar entry that is selected. */
internal fun AppDriver.selectedTab(): String? = nodes().firstOrNull {
    // A sidebar entry is a node with the Tab role that is also selected; its label is taken from
    // the first child that has text.
    it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && it.config.getOrNull(SemanticsProperties.Selected) == true
}?.children?.firstNotNullOfOrNull { child -> child.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

/** The selectable button (a filter or section tab, not the sidebar) labelled exactly [text]. */
internal fun AppDriver.option(text: String): SemanticsNode? = nodes().lastOrNull { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
        generateSequence(node) { it.parent }.take(4).any {
            // Looks at the node and at most three ancestors for a Selected flag on something that
            // is not a Tab, which leaves out the sidebar. Of the matches, the last in node order
            // is returned.
            it.config.getOrNull(SemanticsProperties.Selected) != null && it.config.getOrNull(SemanticsProperties.Role) != Role.Tab
        }
}

/** Types [query] into the search field and submits it with the keyboard's Search key. */
internal fun AppDriver.search(query: String) {
    // single() requires exactly one editable field on screen.
    val field = editableFields().single()
    typeInto(field, query)
    // Invokes the field's keyboard action, the same one the Search key triggers.
    field.config[SemanticsActions.OnImeAction].action!!.invoke()
    idle()
}
