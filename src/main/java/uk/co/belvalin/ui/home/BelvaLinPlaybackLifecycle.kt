/*
 * Keeps playback code in step with the foreground state held by BelvaLinAppPlaybackLifecycle. A
 * composable registers a background action while it stays composed, and a suspend helper waits for
 * foreground plus rendered frames.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import kotlin.ranges.coerceAtLeast

@Composable
internal fun BelvaLinStopPlaybackOnBackground(onBackground: () -> Unit) {
    val token = remember { Any() }
    // Read through state, so the registered lambda calls the latest onBackground without
    // registering again.
    val onBackgroundState = rememberUpdatedState(onBackground)

    DisposableEffect(token) {
        BelvaLinAppPlaybackLifecycle.registerBackgroundAction(token) {
            onBackgroundState.value()
        }
        onDispose {
            BelvaLinAppPlaybackLifecycle.unregisterBackgroundAction(token)
        }
    }
}

internal suspend fun awaitBelvaLinFocusFrames(count: Int = 1) {
    BelvaLinAppPlaybackLifecycle.awaitForeground()
    // A zero or negative count still waits one frame.
    repeat(count.coerceAtLeast(1)) {
        withFrameNanos { }
    }

    // If the app left the foreground during those frames, wait for foreground again and one more
    // frame.
    if (BelvaLinAppPlaybackLifecycle.isForeground.value) return

    BelvaLinAppPlaybackLifecycle.awaitForeground()
    withFrameNanos { }
}
