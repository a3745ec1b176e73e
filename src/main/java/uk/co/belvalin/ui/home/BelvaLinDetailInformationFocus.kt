/*
 * Suspends while requestBelvaLinFocusAfterComposition is asked to focus closeFocus, with two
 * frames passed.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestBelvaLinDetailCloseFocus(closeFocus: FocusRequester) {
    requestBelvaLinFocusAfterComposition(closeFocus, frames = 2)
}
