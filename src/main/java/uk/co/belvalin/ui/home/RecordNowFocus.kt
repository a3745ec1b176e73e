/*
 * Delegates to requestBelvaLinFocusAfterComposition, so focus waits for foreground and one frame.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

suspend fun requestRecordNowFocus(first: FocusRequester) {
    requestBelvaLinFocusAfterComposition(first)
}
