package uk.co.belvalin.ui.home

import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

private const val LIVE_TV_AUDIO_LOG_TAG = "BelvaLinLiveAudio"
private const val LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS = 5
private const val LIVE_TV_BUFFERING_RECOVERY_MS = 45_000L
private const val LIVE_TV_EPG_REVALIDATE_SECONDS = 300L

/**
 * Focus-aware content of the live TV player screen: plays the selected
 * channel and shows its overlays, recovery state and context menu.
 */
@OptIn(UnstableApi::class)
@Composable
private fun PlayerScreenFocusContent(
    session: XtreamSession,
    stream: XtreamStream,
    channels: List<XtreamStream>,
    playerController: LiveTvPlayerController,
    onChannelChange: (XtreamStream) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val appContainer = LocalTvLibrary.current
    // Prefer the channel-list entry with the same id over the passed-in stream, because fields
    // such as tvArchiveDays come from it. If the id is not in the list, the passed stream is used
    // as is.
    val resolvedStream = channels.firstOrNull { it.id == stream.id } ?: stream
    var contextMenuVisible by remember(stream.id) { mutableStateOf(false) }
    val player = playerController.player
    val playerFocusRequester = remember { FocusRequester() }
    // State keyed on stream.id resets whenever the channel changes. That gives each channel a
    // fresh error, recovery, overlay and EPG state.
    var playerState by remember(stream.id) { mutableIntStateOf(player.playbackState) }
    var errorMessage by remember(stream.id) { mutableStateOf<String?>(null) }
    var recoveryAttempt by remember(stream.id) { mutableIntStateOf(0) }
    var recoveryRequestKey by remember(stream.id) { mutableIntStateOf(0) }
    var lastRecoveryError by remember(stream.id) { mutableStateOf<String?>(null) }
    var timeshiftStatus by remember(stream.id) { mutableStateOf(playerController.timeshiftStatus()) }
    var overlayVisible by remember(stream.id) { mutableStateOf(true) }
    var overlayPinned by remember(stream.id) { mutableStateOf(false) }
    var menuVisible by remember(stream.id) { mutableStateOf(false) }
    var infoMode by remember(stream.id) { mutableIntStateOf(1) }
    var epgProgrammes by remember(stream.id) { mutableStateOf(emptyList<XtreamEpgProgramme>()) }
    var epgLoading by remember(stream.id) { mutableStateOf(true) }
    // This is not keyed, so the clock survives channel changes. It is refreshed every 30 s by the
    // ticker below.
    var nowEpochSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    // The bucket only changes every 300 s, so the EPG effect reruns about every five minutes
    // rather than on each 30 s tick. For example, 1_000_000_299 / 300 = 3_333_334, and so does
    // 1_000_000_200.
    val nowBucket = nowEpochSeconds / LIVE_TV_EPG_REVALIDATE_SECONDS
    val streamIndex = channels.indexOfFirst { it.id == stream.id }
    // Panel state and its cursor are keyed on category. Moving within one category keeps the
    // panel's cursor, while a category switch resets it.
    var panelOpen by remember(stream.categoryId) { mutableStateOf(false) }
    var channelIndex by remember(stream.categoryId) {
        mutableIntStateOf(streamIndex.coerceAtLeast(0))
    }
    // previousChannel and lastObservedStreamId outlive channel changes. This lets LAST_CHANNEL
    // return to the channel watched before the current one.
    var previousChannel by remember { mutableStateOf<XtreamStream?>(null) }
    var lastObservedStreamId by remember { mutableStateOf(stream.id) }
    // On the first composition the ids match, so no previous channel is set. After a switch,
    // lastObservedStreamId still holds the old id when this runs. It is looked up in channels, so
    // a previous channel missing from the list becomes null.
    LaunchedEffect(stream.id) {
        if (lastObservedStreamId != stream.id) {
            previousChannel = channels.firstOrNull { it.id == lastObservedStreamId }
            lastObservedStreamId = stream.id
        }
    }
    // The interval is half-open, so at a programme's exact end second the following programme
    // counts as current.
    val currentProgramme = epgProgrammes.firstOrNull {
        nowEpochSeconds >= it.startEpochSeconds && nowEpochSeconds < it.endEpochSeconds
    }
    val currentIndex = currentProgramme?.let { epgProgrammes.indexOf(it) } ?: -1
    // The programme after the current one, or else the first one that has not started yet.
    val nextProgramme = (if (currentIndex >= 0) epgProgrammes.getOrNull(currentIndex + 1) else null)
        ?: epgProgrammes.firstOrNull { it.startEpochSeconds > nowEpochSeconds }
    LaunchedEffect(stream.id) {
        // Focus is requested only after the awaited frames, once the Box is attached. runCatching
        // keeps a failed request from cancelling the effect.
        awaitBelvaLinFocusFrames()
        runCatching { playerFocusRequester.requestFocus() }
    }

    LaunchedEffect(stream.id) {
        overlayVisible = true
        overlayPinned = false
        // The overlay hides after 4 s unless OK pinned it during that window.
        delay(4000)
        if (!overlayPinned) overlayVisible = false
    }
    LaunchedEffect(Unit) {
        while (true) {
            nowEpochSeconds = System.currentTimeMillis() / 1000L
            delay(30_000)
        }
    }
    // The timeshift status is polled every 500 ms, because nothing else pushes position changes
    // into this state.
    LaunchedEffect(player, stream.id) {
        while (true) {
            timeshiftStatus = playerController.timeshiftStatus()
            delay(500)
        }
    }
    LaunchedEffect(session, stream.id, nowBucket) {
        // The spinner shows only when nothing is cached for this channel. A periodic revalidation
        // keeps the old programmes on screen.
        epgLoading = epgProgrammes.isEmpty()
        XtreamGuideClient.getProgrammesForStreams(
            context,
            session,
            listOf(stream),
            forceRefresh = false,
            hoursAhead = 48,
        )
            .onSuccess { epgProgrammes = it[stream.id].orEmpty() }
        // On failure the previous list is kept, but loading still ends, so the overlay stops
        // waiting.
        epgLoading = false
    }
    LaunchedEffect(session, stream.id) {
        errorMessage = null
        // Buffering is forced only when the controller is on a different stream. A controller
        // already playing this channel keeps its real state and does not flash "Tuning".
        if (playerController.currentStreamId != stream.id) {
            playerState = Player.STATE_BUFFERING
        }
        playerController.play(session, stream)
        playerState = player.playbackState
    }
    LaunchedEffect(recoveryRequestKey, stream.id) {
        // The initial key 0 means no recovery has been requested, so nothing runs when the channel
        // first opens.
        if (recoveryRequestKey <= 0) return@LaunchedEffect
        // The back-off grows with the attempt number: 750 ms, 1.5 s, 3 s, 5 s, and 7.5 s for the
        // fifth and any later attempt.
        delay(
            when (recoveryAttempt) {
                1 -> 750L
                2 -> 1_500L
                3 -> 3_000L
                4 -> 5_000L
                else -> 7_500L
            },
        )
        // The channel may have changed during the delay. Retrying then would restart the wrong
        // stream.
        if (playerController.currentStreamId == stream.id) {
            playerController.retryCurrent()
        }
    }

    // This is a stall watchdog. Every playerState change cancels and restarts it, so it fires only
    // after 45 s of continuous buffering. It shares the five-attempt cap with playback errors.
    LaunchedEffect(playerState, stream.id) {
        if (playerState != Player.STATE_BUFFERING) return@LaunchedEffect
        delay(LIVE_TV_BUFFERING_RECOVERY_MS)
        // The state is checked again after the delay, because the listener may have missed nothing
        // but the player can still have moved on.
        if (
            player.playbackState == Player.STATE_BUFFERING &&
            playerController.currentStreamId == stream.id &&
            recoveryAttempt < LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS
        ) {
            recoveryAttempt += 1
            lastRecoveryError = "Playback remained buffered for too long"
            errorMessage = null
            // Bumping the key relaunches the retry effect above. errorMessage stays null, so the
            // spinner shows "Reconnecting" rather than the error box.
            recoveryRequestKey += 1
        }
    }

    LaunchedEffect(playerState, stream.id, recoveryAttempt) {
        // The counter is cleared only after 5 s of uninterrupted READY. A stream that flaps
        // between ready and failing keeps using up its five attempts.
        if (playerState != Player.STATE_READY || recoveryAttempt <= 0) return@LaunchedEffect
        delay(5_000)
        if (player.playbackState == Player.STATE_READY && playerController.currentStreamId == stream.id) {
            recoveryAttempt = 0
            lastRecoveryError = null
            errorMessage = null
        }
    }

    DisposableEffect(player, stream.id) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playerState = state
                if (state == Player.STATE_READY) {
                    errorMessage = null
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The first five errors are retried silently through the back-off effect. The
                // sixth error is shown as fatal and waits for the user to retry.
                if (recoveryAttempt < LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS) {
                    recoveryAttempt += 1
                    lastRecoveryError = error.message ?: error.errorCodeName
                    errorMessage = null
                    recoveryRequestKey += 1
                } else {
                    // errorCodeName is the fallback when the exception carries no message.
                    errorMessage = error.message ?: error.errorCodeName
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Audio counts as available only if at least one audio track is supported by the
                // device, not merely present.
                val audioTracksAvailable = audioGroups.any { group ->
                    (0 until group.length).any { index -> group.isTrackSupported(index) }
                }
                audioGroups.forEachIndexed { groupIndex, group ->
                    for (index in 0 until group.length) {
                        val format = group.getTrackFormat(index)
                        Log.i(
                            LIVE_TV_AUDIO_LOG_TAG,
                            "group=$groupIndex track=$index selected=${group.isTrackSelected(index)} " +
                                "supported=${group.isTrackSupported(index)} " +
                                "codec=${format.codecs} sampleMime=${format.sampleMimeType} " +
                                "channels=${format.channelCount} rate=${format.sampleRate} " +
                                "bitrate=${format.bitrate} language=${format.language}",
                        )
                    }
                }
                // The volume is raised only from exactly 0. A non-zero level chosen elsewhere is
                // left untouched.
                if (audioTracksAvailable && player.volume == 0f) {
                    Log.i(LIVE_TV_AUDIO_LOG_TAG, "Enabling Live TV player audio")
                    player.volume = 1f
                }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
        }
    }

    BackHandler {
        // Back closes one layer at a time: the menu, then the channel panel, then the overlay, and
        // only then leaves the screen.
        when {
            menuVisible -> {
                menuVisible = false
                overlayPinned = false
                overlayVisible = false
            }
            panelOpen -> {
                panelOpen = false
                overlayPinned = false
                overlayVisible = true
            }
            overlayVisible -> {
                overlayVisible = false
                overlayPinned = false
            }
            else -> onBack()
        }
    }
    // This is a one-slot holder so dispose can detach the player from the view that the factory
    // created, without putting the view in state.
    val playerView = remember { arrayOfNulls<PlayerView>(1) }
    DisposableEffect(playerController) {
        onDispose {
            // Detaching keeps the shared controller's player from holding on to this screen's
            // surface after it leaves.
            playerView[0]?.player = null
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("live-player")
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (val keyCode = event.nativeKeyEvent.keyCode) {
                    AndroidKeyEvent.KEYCODE_MENU -> {
                        // The menu only opens when a library is available, because every menu
                        // action needs it.
                        contextMenuVisible = appContainer != null
                        true
                    }
                    AndroidKeyEvent.KEYCODE_MEDIA_RECORD -> {
                        appContainer?.startRecording(stream, currentProgramme)
                        true
                    }
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                    AndroidKeyEvent.KEYCODE_ENTER -> {
                        // A manual retry resets the counter, which gives the stream a fresh five
                        // automatic attempts.
                        if (errorMessage != null) {
                            errorMessage = null
                            recoveryAttempt = 0
                            lastRecoveryError = null
                            playerState = Player.STATE_BUFFERING
                            playerController.retryCurrent()
                        } else if (!overlayVisible) {
                            overlayVisible = true
                        } else {
                            overlayPinned = !overlayPinned
                        }
                        true
                    }
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                        channelIndex = streamIndex.coerceAtLeast(0)
                        panelOpen = true
                        overlayVisible = false
                        true
                    }
                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Returning false at the live edge lets RIGHT go on to normal focus
                        // handling.
                        if (timeshiftStatus.isAtLiveEdge) {
                            false
                        } else {
                            playerController.jumpToLive()
                            timeshiftStatus = playerController.timeshiftStatus()
                            true
                        }
                    }
                    AndroidKeyEvent.KEYCODE_DPAD_UP,
                    AndroidKeyEvent.KEYCODE_CHANNEL_UP,
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN,
                    AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        val step = if (
                            keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP ||
                            keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_UP
                        ) -1 else 1
                        // At either end of the list nothing plays, but the key is still consumed.
                        // If the stream is not in channels (index -1), DOWN goes to index 0.
                        channels.getOrNull(streamIndex + step)?.let { next ->
                            playerController.play(session, next)
                            onChannelChange(next)
                        }
                        true
                    }
                    AndroidKeyEvent.KEYCODE_LAST_CHANNEL -> {
                        previousChannel?.let { previous ->
                            playerController.play(session, previous)
                            onChannelChange(previous)
                        }
                        true
                    }
                    AndroidKeyEvent.KEYCODE_INFO -> {
                        // This cycles 0 → 1 → 2 → 0, starting from 1.
                        infoMode = (infoMode + 1) % 3
                        overlayVisible = true
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                PlayerView(it).apply {
                    playerView[0] = this
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    isFocusable = true
                    isFocusableInTouchMode = true
                    // Blocking descendants keeps D-pad focus off the player view's children, so
                    // keys reach the Box handler.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    this.player = playerController.player
                    contentDescription = "Live TV video surface"
                }
            },
            update = {
                if (it.player !== playerController.player) {
                    it.player = playerController.player
                }
            },
        )
        // This transparent layer over the video only reveals the overlay. It is disabled while the
        // panel or the error box needs the clicks.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !panelOpen && errorMessage == null) {
                    overlayVisible = true
                }
        )

        // The spinner is hidden while a fatal error is shown, so the two never overlap.
        if (playerState == Player.STATE_BUFFERING && errorMessage == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(34.dp),
                    color = BelvaLinThemedColor(0xFF73A9F3),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.height(9.dp))
                Text(
                    text = if (recoveryAttempt > 0) "Reconnecting ${stream.name}…  $recoveryAttempt/$LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS" else "Tuning ${stream.name}…",
                    color = BelvaLinThemedColor(0xFFB9C7D6),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        val fatalErrorMessage = errorMessage
        if (fatalErrorMessage != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BelvaLinThemedColor(0xE61A0E11))
                    .border(1.dp, BelvaLinThemedColor(0xFF613039), RoundedCornerShape(10.dp))
                    .clickable {
                        playerController.retryCurrent()
                        errorMessage = null
                        recoveryAttempt = 0
                        lastRecoveryError = null
                        playerState = Player.STATE_BUFFERING
                    }
                    .padding(horizontal = 24.dp, vertical = 18.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Unable to play channel",
                        color = BelvaLinThemedColor(0xFFF0A0A7),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = fatalErrorMessage,
                        color = BelvaLinThemedColor(0xFF9DA7B5),
                        fontSize = 10.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "OK  Retry     Back  Browse",
                        color = BelvaLinThemedColor(0xFF7F8997),
                        fontSize = 9.sp,
                    )
                }
            }
        }

        if (panelOpen) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        panelOpen = false
                        overlayVisible = true
                    },
            )
            LiveTvQuickChannelOverlay(
                channels,
                channelIndex,
                stream.id,
                { index ->
                    channelIndex = index
                    channels.getOrNull(index)?.let { selected ->
                        if (selected.id != stream.id) {
                            playerController.play(session, selected)
                            onChannelChange(selected)
                        }
                    }
                    panelOpen = false
                    overlayVisible = true
                },
                {
                    panelOpen = false
                    overlayVisible = true
                },
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 28.dp),
            )
        } else if (overlayVisible) {
            PlayerInformationOverlay(
                stream,
                currentProgramme,
                nextProgramme,
                epgLoading,
                nowEpochSeconds,
                streamIndex.takeIf { it >= 0 }?.plus(1),
                channels.size,
                timeshiftStatus,
                menuVisible,
                infoMode,
                {
                    playerController.seekBackward()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.togglePause()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.seekForward()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.jumpToLive()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    // Jumping to live clears the pin, unlike the seek and pause actions, which pin
                    // the overlay.
                    overlayPinned = false
                },
                {
                    channelIndex = streamIndex.coerceAtLeast(0)
                    panelOpen = true
                    overlayVisible = false
                },
                Modifier.align(Alignment.BottomStart),
            )
        }
    }
    val tvLibrary = appContainer
    if (contextMenuVisible && tvLibrary != null) {
        BelvaLinContextMenu(
            title = stream.name,
            actions = buildList {
                add(BelvaLinContextAction("record", "Record now", onClick = {
                    tvLibrary.startRecording(stream, currentProgramme)
                }))
                // The catch-up entry is offered whenever the archive days value is non-zero.
                if (resolvedStream.tvArchiveDays != 0) {
                    add(BelvaLinContextAction("catch-up", "Catch-up", onClick = {
                        tvLibrary.openCatchUp(resolvedStream)
                    }))
                }
                add(BelvaLinContextAction("recordings", "Recordings", onClick = tvLibrary.openLibrary))
                if (!timeshiftStatus.isAtLiveEdge) {
                    add(BelvaLinContextAction("go-live", "Go live", onClick = { playerController.jumpToLive() }))
                }
            },
            onDismiss = { contextMenuVisible = false },
        )
    }
}
