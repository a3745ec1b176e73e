package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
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

/** The catch-up programmes loaded so far: null while loading, else the result of the load. */
internal fun catchUpResult(result: State<Result<List<XtreamEpgProgramme>>?>): Result<List<XtreamEpgProgramme>>? = result.value

/** Opens the details of one catch-up programme. */
internal fun updateCatchUpDetails(details: MutableState<XtreamEpgProgramme?>, programme: XtreamEpgProgramme) {
    details.value = programme
}
