/*
 * Handles key events for two panes. On key-down, Left focuses the first requester and Right
 * focuses the second, and both consume the event. Other keys and key-up return false, and the list
 * needs at least two requesters.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DualFullScreenKeyHandler(private val focusRequesters: List<FocusRequester>) : (KeyEvent) -> Boolean { override fun invoke(event: KeyEvent): Boolean { if (event.type == KeyEventType.KeyDown) when (event.key) { Key.DirectionLeft -> { focusRequesters[0].requestFocus(); return true }; Key.DirectionRight -> { focusRequesters[1].requestFocus(); return true } }; return false } }
