/*
 * Passes the reminders dialog's first FocusRequester to the shared focus helper.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestRemindersDialogFocus(first: FocusRequester) {
    requestBelvaLinFocusAfterComposition(first)
}
