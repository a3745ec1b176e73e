/*
 * Hands the first focus target to the shared after-composition focus helper.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

suspend fun requestFirstFocus(first: FocusRequester) {
    requestBelvaLinFocusAfterComposition(first)
}
