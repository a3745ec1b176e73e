/*
 * Requests focus for the first recordings entry once composition has run.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusRecordingsAfterComposition(first: FocusRequester) {
    requestBelvaLinFocusAfterComposition(first)
}
