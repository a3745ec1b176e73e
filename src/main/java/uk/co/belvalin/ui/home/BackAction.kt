/*
 * Wraps the dismiss callback and five screen-state holders in a no-argument function object; each
 * call passes them unchanged, in this order, to back.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

private class BackAction(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val deleting: MutableState<Boolean>,
    private val editingName: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        back(
            onDismiss,
            busy,
            error,
            deleting,
            editingName,
            selectedId,
        )
    }
}
