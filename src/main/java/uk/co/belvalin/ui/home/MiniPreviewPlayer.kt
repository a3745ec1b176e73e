/*
 * Shows a small live preview of one stream inside a black box, driving the shared player held by
 * playerController. Two settings read at composition decide whether a preview is shown at all and
 * how long to wait before starting it; previewReady gates everything after the settings checks.
 * Once ready, a keyed effect asks the controller to play, a player listener mirrors buffering
 * state and errors into Compose state, and an AndroidView hosts a PlayerView that is attached to
 * the controller and detached again when it leaves composition.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

@Composable
fun MiniPreviewPlayer(
    session: XtreamSession,
    stream: XtreamStream,
    enabled: Boolean,
    playerController: LiveTvPlayerController,
    modifier: Modifier = Modifier
) {
    if (!enabled) {
        Box(modifier.background(Color.Black))
        return
    }
    val context = LocalContext.current
    val settings = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    // Both settings are remembered per store, so a change made elsewhere while this preview stays
    // composed is not seen until the context changes.
    val livePreviewEnabled = remember(settings) { settings.loadLivePreviewEnabled() }
    val livePreviewDelayMillis = remember(settings) { settings.loadLivePreviewDelayMs() }
    // The initial readiness is computed when the state is created, not inside the LaunchedEffect body.
    var previewReady by remember(stream.id, livePreviewEnabled, livePreviewDelayMillis, playerController.currentStreamId) {
        // With a 500 ms delay and the controller on another stream this starts false and the
        // spinner shows; with a 0 ms delay, or when the controller already plays this stream, the
        // first frame can go straight to the player.
        mutableStateOf(livePreviewEnabled && (livePreviewDelayMillis == 0L || playerController.currentStreamId == stream.id))
    }

    LaunchedEffect(stream.id, livePreviewEnabled, livePreviewDelayMillis) {
        if (!livePreviewEnabled) {
            previewReady = false
            return@LaunchedEffect
        }

        // If the controller is already playing this stream, keep it and skip the delay.
        if (playerController.currentStreamId == stream.id) {
            previewReady = true
            return@LaunchedEffect
        }

        previewReady = livePreviewDelayMillis == 0L
        if (livePreviewDelayMillis > 0L) {
            // The controller is stopped before waiting. If the stream id changes during the delay,
            // Compose cancels this effect, so only a stream kept for the whole delay reaches
            // previewReady = true.
            playerController.stop()
            delay(livePreviewDelayMillis)
            previewReady = true
        }
    }

    if (!livePreviewEnabled) {
        Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
            Text("Preview disabled", color = secondaryText, fontSize = 10.sp)
        }
        return
    }
    if (!previewReady) {
        Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = accent, strokeWidth = 1.5.dp)
        }
        return
    }

    val player = playerController.player
    // Keyed on stream.id, so each new stream starts from the player's current state rather than
    // the last stream's.
    var playbackState by remember(stream.id) { mutableIntStateOf(player.playbackState) }
    var failed by remember(stream.id) { mutableStateOf<String?>(null) }

    LaunchedEffect(session, stream.id, previewReady) {
        if (previewReady) {
            failed = null
            // Buffering is set before play so the spinner shows at once; the real state is read
            // back afterwards in case play settled it synchronously.
            playbackState = Player.STATE_BUFFERING
            playerController.play(session, stream)
            playbackState = player.playbackState
        }
    }

    // Registering per player and stream and removing on dispose keeps exactly one listener from
    // this preview, so a stale one cannot write state for an old stream.
    DisposableEffect(player, stream.id) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playbackState = state
            }

            override fun onPlayerError(error: PlaybackException) {
                // Any error makes failed non-null, which hides the spinner and shows the message
                // below; it is cleared only when playback is started again.
                failed = "Preview unavailable"
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Detach the created PlayerView from the controller on dispose so it is not left attached
    // to a removed container.
    val gridView = remember { arrayOfNulls<PlayerView>(1) }
    DisposableEffect(playerController) {
        onDispose {
            // Only the view created by the factory is detached, then the slot is cleared so a
            // later dispose does nothing.
            gridView[0]?.let(playerController::detach)
            gridView[0] = null
        }
    }

    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setKeepContentOnPlayerReset(false)
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Recorded so the dispose effect above can detach this exact view.
                    gridView[0] = this
                    playerController.attach(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView -> playerController.attach(playerView) }
        )
        // The spinner appears only while buffering and no error is set.
        if (playbackState == Player.STATE_BUFFERING && failed == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = accent,
                strokeWidth = 2.dp
            )
        }
        if (failed != null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Preview unavailable", color = secondaryText, fontSize = 11.sp)
                Spacer(Modifier.height(3.dp))
                Text("Press OK for full screen", color = secondaryText, fontSize = 10.sp)
            }
        }
    }
}
