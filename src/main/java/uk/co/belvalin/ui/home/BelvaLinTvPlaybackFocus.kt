package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

/**
 * Focus is requested only after composition, through requestBelvaLinFocusAfterComposition.
 */
internal suspend fun requestPlaybackFocus(focus: FocusRequester) =
    requestBelvaLinFocusAfterComposition(focus)
