package uk.co.belvalin.ui.home

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

internal suspend fun awaitCatchUpFocus(
    first: FocusRequester,
    result: State<Result<List<XtreamEpgProgramme>>?>
) {
    // With no result yet, focus goes to the first requester as soon as composition settles.
    if (catchUpResult(result) == null) {
        requestBelvaLinFocusAfterComposition(first)
        return
    }

    BelvaLinAppPlaybackLifecycle.awaitForeground()
    // Two frame waits let the list lay out after returning to the foreground, so the explicit
    // focus request finds an attached target.
    repeat(2) { withFrameNanos { } }
    requestBelvaLinExplicitFocus(first)
}
