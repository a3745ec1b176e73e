package uk.co.belvalin.ui.home

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Waits for the foreground and at least one frame before focusing, so the target has been
 * composed; zero or negative frames still waits one.
 */
suspend fun requestBelvaLinFocusAfterComposition(
    requester: FocusRequester,
    frames: Int = 1,
) {
    // Only move focus once the app is in the foreground.
    BelvaLinAppPlaybackLifecycle.awaitForeground()
    // Let the composition settle for the requested number of frames (at least one).
    repeat(frames.coerceAtLeast(1)) { withFrameNanos { } }
    // Focus only now if the app stayed in the foreground through the waited frames.
    if (BelvaLinAppPlaybackLifecycle.isForeground.value) {
        requestBelvaLinRememberedFocus(requester)
        return
    }
    BelvaLinAppPlaybackLifecycle.awaitForeground()
    // The app went to the background meanwhile; wait one more frame after it returns.
    withFrameNanos { }
    requestBelvaLinRememberedFocus(requester)
}
