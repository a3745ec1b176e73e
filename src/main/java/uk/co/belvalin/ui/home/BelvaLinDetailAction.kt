/*
 * Describes one detail action: its text, click handler, primary and enabled flags, and optional
 * focus requester.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

internal data class BelvaLinDetailAction(
    val text: String,
    val onClick: () -> Unit,
    val primary: Boolean = false,
    val enabled: Boolean = true,
    val focusRequester: FocusRequester? = null,
)
