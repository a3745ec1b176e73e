/*
 * Plays a live stream as a Home preview in a PlayerView hosted through AndroidView, and fades the
 * picture in once the player renders a first frame for this stream. Two state flags are reset
 * whenever the controller, session or stream id change. A Player.Listener drives them, and
 * onReadyChanged reports them upward after every composition. Playback starts after a delay, and
 * only while the app is in the foreground. Leaving composition or a playback error stops the
 * preview.
 */
package uk.co.belvalin.ui.home

import android.view.LayoutInflater
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import uk.co.belvalin.R
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

data class BelvaLinHomeLivePreview(
    val session: XtreamSession,
    val stream: XtreamStream,
    val controller: LiveTvPlayerController,
    val delayMs: Long = 350L,
)

@Composable
internal fun BelvaLinHomeLiveVideo(
    preview: BelvaLinHomeLivePreview,
    onReadyChanged: (Boolean) -> Unit,
) {
    val controller = preview.controller
    val player = controller.player
    val session = preview.session
    val streamId = preview.stream.id
    /**
     * Keying remember on controller, session and stream id starts each new stream hidden and not
     * failed, instead of carrying over the previous stream's flags.
     */
    var hasFirstFrame by remember(controller, session, streamId) { mutableStateOf(false) }
    var failed by remember(controller, session, streamId) { mutableStateOf(false) }
    /**
     * rememberUpdatedState lets onDispose call the newest callback without restarting the
     * DisposableEffect when the caller passes a new lambda.
     */
    val latestOnReadyChanged by rememberUpdatedState(onReadyChanged)
    val picturePresentation = animateFloatAsState(
        targetValue = if (hasFirstFrame && !failed) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "Home live picture",
    )

    /**
     * Runs after every successful composition, so the parent hears the current readiness even when
     * it has not changed.
     */
    SideEffect {
        latestOnReadyChanged(hasFirstFrame && !failed)
    }

    /**
     * The listener is re-registered when the player, session or stream changes, and each disposal
     * also stops the preview.
     */
    DisposableEffect(player, session, streamId) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Ignores a first frame from a stream other than this one, such as a previous
                // stream still rendering.
                if (controller.currentStreamId == preview.stream.id) {
                    hasFirstFrame = true
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Idle or ended hides the picture again until another first frame arrives.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    hasFirstFrame = false
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // failed stays true for this stream until one of the remember keys changes.
                failed = true
                hasFirstFrame = false
            }
        }
        player.addListener(listener)
        onDispose {
            latestOnReadyChanged(false)
            player.removeListener(listener)
            controller.stopHomePreview()
        }
    }

    /**
     * Changing a key or leaving composition cancels the pending delay, so a stale stream never
     * starts.
     */
    LaunchedEffect(controller, session, streamId) {
        // The preview starts no sooner than 350 ms after composition.
        delay(preview.delayMs.coerceAtLeast(350L))
        // Foreground is checked once, after the delay; if the app is in the background then, this
        // effect does not try again.
        if (BelvaLinAppPlaybackLifecycle.isForeground.value) {
            controller.playHomePreview(preview.session, preview.stream)
        }
    }

    LaunchedEffect(failed) {
        if (failed) {
            controller.stopHomePreview()
        }
    }

    /**
     * The view stays in the layout while loading but is drawn at alpha 0 until the animation
     * reaches 1.
     */
    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = picturePresentation.value }
            .testTag("home-live-preview")
            .semantics {
                contentDescription = "${preview.stream.name} muted live preview"
                stateDescription = when {
                    failed -> "Preview unavailable"
                    hasFirstFrame -> "Playing muted"
                    else -> "Loading preview"
                }
            },
        factory = { context ->
            (LayoutInflater.from(context)
                .inflate(R.layout.belvalin_home_preview, null, false) as PlayerView)
                .apply {
                    // Blocking focus keeps the view and its descendants from taking focus, such as
                    // D-pad focus.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    descendantFocusability = PlayerView.FOCUS_BLOCK_DESCENDANTS
                    keepScreenOn = false
                    // Clearing the content on reset and using a transparent shutter let whatever
                    // is behind the view show through when there is no frame.
                    setKeepContentOnPlayerReset(false)
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                }
                .also(controller::attach)
        },
        onRelease = controller::detach,
        update = controller::attach,
    )
}
