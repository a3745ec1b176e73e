/*
 * Routes a dialog's focus request through the shared after-composition focus helper, suspending
 * until it returns.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestDialogFocus(requester: FocusRequester) {
    requestBelvaLinFocusAfterComposition(requester)
}
