package uk.co.belvalin.ui.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.buildXtreamCatchUpUrl

@Composable
fun BelvaLinTvPlaybackScreen(request: BelvaLinTvPlayback, onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { BelvaLinSettingsStore(context) }
    val focus = remember { FocusRequester() }

    // A new player is built only when the URI changes; catch-up seeks swap media items on this
    // same player instead of rebuilding it.
    val exoPlayer = remember(request.uri) {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BelvaLin AndroidTV")
            .setAllowCrossProtocolRedirects(true)
        ExoPlayer.Builder(context)
            .setRenderersFactory(BelvaLinRenderersFactory(context))
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
            .build()
            .also { player ->
                configureBelvaLinAudioHandling(player, true)
                applyBelvaLinTrackPreferences(player, settings)
                player.setMediaItem(
                    MediaItem.Builder().setUri(request.uri).setMimeType("video/mp2t").build(),
                    request.positionMs,
                )
                player.prepare()
                player.playWhenReady = true
            }
    }
    var playbackPositionMs by remember(request.uri) { mutableLongStateOf(request.positionMs) }
    var playbackDurationMs by remember(request.uri) { mutableLongStateOf(0L) }
    // For catch-up, positions are kept relative to the programme start while the player reports
    // positions inside the current stream; the offset is negative at first so that start position
    // plus offset reads as zero on the programme timeline.
    var archiveOffsetMs by remember(request.uri) { mutableLongStateOf(request.archive?.let { -request.positionMs } ?: 0L) }
    var pendingSeekMs by remember(request.uri) { mutableStateOf<Long?>(null) }
    var stoppedForBackground by remember(request.uri) { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var controlsVisible by remember { mutableStateOf(true) }
    var controlsInteraction by remember { mutableIntStateOf(0) }
    var controlTarget by remember { mutableStateOf(BelvaLinPlaybackControlTarget.SEEK) }
    var videoDisplayMode by remember { mutableStateOf(BelvaLinVideoDisplayMode.FIT) }
    var selectedTracksRevision by remember { mutableIntStateOf(0) }
    var showTrackMenu by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var selectedTrackTab by remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    var selectedTrackIndex by remember { mutableIntStateOf(0) }
    // The option lists are rebuilt only when the tracks change, counted through the revision
    // number.
    val audioTrackOptions = remember(selectedTracksRevision) {
        buildMediaServerPlayerTrackOptions(exoPlayer.currentTracks, C.TRACK_TYPE_AUDIO, false)
    }
    val subtitleTrackOptions = remember(selectedTracksRevision) {
        buildMediaServerPlayerTrackOptions(exoPlayer.currentTracks, C.TRACK_TYPE_TEXT, true)
    }
    val activeTrackOptions = if (selectedTrackTab == MediaServerPlayerTrackMenuTab.AUDIO) {
        audioTrackOptions
    } else {
        subtitleTrackOptions
    }
    // Without a seekable timeline each catch-up seek reopens the stream on a whole minute, so the
    // step is never shorter than one minute.
    val seekStepMs = if (request.archive != null && !exoPlayer.isCurrentMediaItemSeekable) {
        maxOf(60_000L, settings.loadSeekIntervalMs())
    } else {
        settings.loadSeekIntervalMs()
    }

    fun interact() {
        controlsVisible = true
        controlsInteraction += 1
    }

    fun seekTo(requestedMs: Long) {
        val duration = playbackDurationMs.coerceAtLeast(1L)
        // The clamp keeps the target before the end; with no known duration it collapses to zero,
        // so every seek goes to the start.
        val clamped = requestedMs.coerceIn(0L, duration - 1L)
        // A seek stays inside the current stream only when the player can seek and the target is
        // not before the stream's start; otherwise a catch-up programme is reopened at the target
        // through the pending seek.
        if (exoPlayer.isCurrentMediaItemSeekable && clamped >= archiveOffsetMs) {
            exoPlayer.seekTo((clamped - archiveOffsetMs).coerceAtLeast(0L))
        } else if (request.archive != null) {
            // Setting the displayed position now keeps the bar on the target while the new stream
            // loads, because the polling loop leaves the position alone while a seek is pending.
            pendingSeekMs = clamped
            playbackPositionMs = clamped
        }
        interact()
    }

    fun resumePlayback() {
        val archive = request.archive
        // Stopping for background drops the catch-up stream, so resuming reopens it at the saved
        // position instead of preparing the old media item again.
        if (stoppedForBackground && archive != null) {
            pendingSeekMs = playbackPositionMs
            exoPlayer.playWhenReady = true
        } else {
            if (exoPlayer.playbackState == Player.STATE_IDLE) exoPlayer.prepare()
            exoPlayer.play()
        }
        stoppedForBackground = false
        interact()
    }

    fun toggle() {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
            interact()
        } else {
            resumePlayback()
        }
    }

    fun openTracks() {
        showTrackMenu = true
        showInfo = false
        selectedTrackIndex = selectedMediaServerPlayerTrackIndex(activeTrackOptions)
        interact()
    }

    fun close() {
        when {
            // Back first closes an open track menu or info panel, and leaves the screen only when
            // neither is open.
            showTrackMenu -> showTrackMenu = false
            showInfo -> showInfo = false
            else -> return onBack()
        }
        interact()
    }

    fun retry() {
        error = null
        resumePlayback()
    }

    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(value: Boolean) {
                isPlaying = value
                if (value) error = null
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Idle counts as loading so the spinner also shows after a stop and before the
                // next prepare.
                isLoading = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    error = null
                }
            }
            override fun onTracksChanged(tracks: Tracks) {
                selectedTracksRevision += 1
            }
            override fun onPlayerError(err: PlaybackException) {
                isLoading = false
                // Any player error shows the same message and brings the controls back so Retry
                // and Back can be reached.
                error = "This stream stopped. Press Retry or Back.\n${request.subtitle}"
                controlsVisible = true
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    BelvaLinStopPlaybackOnBackground {
        // The position is saved on the programme timeline before the stop, because stop resets the
        // player and the offset would otherwise be lost on resume.
        playbackPositionMs = (archiveOffsetMs + exoPlayer.currentPosition).coerceAtLeast(0L)
        stoppedForBackground = true
        controlsVisible = true
        exoPlayer.pause()
        exoPlayer.stop()
    }

    LaunchedEffect(exoPlayer) {
        while (true) {
            // Polling pauses while stopped for background so the saved resume position is not
            // overwritten by the stopped player's position.
            if (!stoppedForBackground) {
                if (pendingSeekMs == null) {
                    playbackPositionMs = (archiveOffsetMs + exoPlayer.currentPosition).coerceAtLeast(0L)
                }
                playbackDurationMs =
                    if (request.archive == null) exoPlayer.duration.takeIf { it > 0L } ?: request.durationMs
                    else request.durationMs
            }
            delay(500)
        }
    }

    LaunchedEffect(pendingSeekMs) {
        val targetMs = pendingSeekMs ?: return@LaunchedEffect
        val archive = request.archive ?: return@LaunchedEffect
        // Waiting twice, with a short delay between, keeps the stream from being reopened while
        // the app is going back to the background.
        BelvaLinAppPlaybackLifecycle.awaitForeground()
        delay(350)
        BelvaLinAppPlaybackLifecycle.awaitForeground()
        val targetProgramme = archive.programme.copy(startEpochSeconds = archive.programme.startEpochSeconds + targetMs / 1_000L)
        val uri = buildXtreamCatchUpUrl(archive.session, archive.channel, targetProgramme)
        if (uri != null) {
            // The catch-up stream starts on a whole minute; the remaining seconds are seeked inside it.
            val misalignedSeconds = targetProgramme.startEpochSeconds.mod(60L)
            // The offset is the programme-relative time at which the new stream starts. Example:
            // programme start 1000 s, target 95 s gives 1095 s, 15 s misaligned, so the offset is
            // 80,000 ms and the player begins at 15,000 ms.
            archiveOffsetMs = (targetProgramme.startEpochSeconds - misalignedSeconds - archive.programme.startEpochSeconds) * 1_000L
            error = null
            exoPlayer.setMediaItem(
                MediaItem.Builder().setUri(uri).setMimeType("video/mp2t").build(),
                misalignedSeconds * 1_000L,
            )
            exoPlayer.prepare()
            stoppedForBackground = false
        } else {
            error = "This programme is outside the provider’s catch-up window."
            exoPlayer.pause()
            controlsVisible = true
        }
        // Clearing the pending seek lets the polling loop update the position again; this runs on
        // both the success and the failure branch.
        pendingSeekMs = null
    }

    // Controls hide after 4.5 s only while playing with no menu, info panel or error; each
    // interaction restarts the timer because it changes the counter.
    LaunchedEffect(controlsInteraction, isPlaying, showTrackMenu, showInfo, error) {
        if (isPlaying && !showTrackMenu && !showInfo && error == null) {
            delay(4_500)
            controlsVisible = false
        }
    }

    // The dialog's own back dismissal is off so that back goes through close and its layered
    // order.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BelvaLinFocusRegion("tv-playback", true, false) {
        BackHandler { close() }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("tv-playback")
                .focusRequester(focus)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Back -> { close(); true }
                        Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                            if (showTrackMenu) {
                                val option = activeTrackOptions.getOrNull(selectedTrackIndex)
                                if (option != null) applyMediaServerPlayerTrackOption(exoPlayer, option)
                                showTrackMenu = false
                                interact()
                            } else if (controlTarget == BelvaLinPlaybackControlTarget.SUBTITLES) openTracks()
                            else if (controlTarget == BelvaLinPlaybackControlTarget.AUDIO) openTracks()
                            else toggle()
                            true
                        }
                        Key.MediaPlayPause -> { toggle(); true }
                        Key.DirectionLeft -> {
                            // In the track menu left and right move between tabs, and up or down
                            // is not used there; with only two tabs, left from the other tab moves
                            // the index back instead.
                            if (showTrackMenu && selectedTrackTab == MediaServerPlayerTrackMenuTab.AUDIO) {
                                selectedTrackTab = MediaServerPlayerTrackMenuTab.OTHER
                                selectedTrackIndex = 0
                            } else if (showTrackMenu) {
                                selectedTrackIndex = (selectedTrackIndex - 1).coerceAtLeast(0)
                            } else if (controlTarget == BelvaLinPlaybackControlTarget.SEEK) {
                                seekTo(playbackPositionMs - seekStepMs)
                            } else {
                                // Adding the size before subtracting one keeps the index
                                // non-negative, so left from the first target wraps to the last.
                                controlTarget = BelvaLinPlaybackControlTarget.values()[(controlTarget.ordinal + BelvaLinPlaybackControlTarget.values().size - 1) % BelvaLinPlaybackControlTarget.values().size]
                                interact()
                            }
                            true
                        }
                        Key.DirectionRight -> {
                            if (showTrackMenu && selectedTrackTab == MediaServerPlayerTrackMenuTab.OTHER) {
                                selectedTrackTab = MediaServerPlayerTrackMenuTab.AUDIO
                                selectedTrackIndex = 0
                            } else if (showTrackMenu) {
                                // The final lower clamp keeps the index at zero when the list is
                                // empty, where lastIndex is -1.
                                selectedTrackIndex =
                                    (selectedTrackIndex + 1).coerceAtMost(activeTrackOptions.lastIndex)
                                        .coerceAtLeast(0)
                            } else if (controlTarget == BelvaLinPlaybackControlTarget.SEEK) {
                                seekTo(playbackPositionMs + seekStepMs)
                            } else {
                                controlTarget = BelvaLinPlaybackControlTarget.values()[(controlTarget.ordinal + 1) % BelvaLinPlaybackControlTarget.values().size]
                                interact()
                            }
                            true
                        }
                        Key.DirectionUp, Key.DirectionDown -> { interact(); true }
                        // Media stop leaves the screen at once, without closing menus first.
                        Key.MediaStop -> { onBack(); true }
                        else -> { interact(); false }
                    }
                }
                .focusable(),
        ) {
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { this.player = exoPlayer; useController = false; isFocusable = false } },
                update = { it.player = exoPlayer; it.resizeMode = videoDisplayMode.resizeMode },
                modifier = Modifier.fillMaxSize(),
            )
            if (isLoading) {
                Text(
                    "Loading ${request.subtitle.lowercase()}…",
                    modifier = Modifier.align(Alignment.Center).belvaLinGlassSurface().padding(18.dp),
                    color = primaryText,
                    fontSize = 13.sp,
                )
            }
            if (controlsVisible && !showTrackMenu) {
                BelvaLinOnDemandPlaybackOverlay(
                    title = request.title,
                    isPlaying = isPlaying,
                    metadata = request.subtitle,
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    BelvaLinPlaybackControls(
                        positionMs = playbackPositionMs,
                        durationMs = playbackDurationMs,
                        isPlaying = isPlaying,
                        seekIntervalMs = seekStepMs,
                        videoDisplayMode = videoDisplayMode,
                        selectedTarget = controlTarget,
                        backLabel = "Back  Browse",
                        formatTime = ::formatTvTime,
                        onSeekTo = ::seekTo,
                        onPlayPause = ::toggle,
                        onVideoMode = {
                            videoDisplayMode = videoDisplayMode.next()
                            interact()
                        },
                        onTracks = ::openTracks,
                        onInfo = {
                            showInfo = !showInfo
                            interact()
                        },
                    )
                    if (request.archive != null && !exoPlayer.isCurrentMediaItemSeekable) {
                        Text(
                            "Provider archive seeking uses minute steps.",
                            color = secondaryText,
                            fontSize = 9.sp,
                        )
                    } else if (!exoPlayer.isCurrentMediaItemSeekable) {
                        Text(
                            "This recording does not provide a seekable timeline.",
                            color = secondaryText,
                            fontSize = 9.sp,
                        )
                    }
                }
            }
            error?.let {
                Column(
                    Modifier.align(Alignment.Center).widthIn(max = 530.dp).belvaLinGlassSurface().padding(22.dp),
                ) {
                    Text(it, color = primaryText, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BelvaLinActionButton("Retry", onClick = ::retry)
                        BelvaLinActionButton("Back", onClick = onBack)
                    }
                }
            }
            if (showTrackMenu) {
                MediaServerTrackMenu(
                    modifier = Modifier.align(Alignment.Center),
                    selectedTab = selectedTrackTab,
                    audioOptions = audioTrackOptions,
                    otherOptions = subtitleTrackOptions,
                    focusedIndex = selectedTrackIndex,
                    onTabSelected = {
                        selectedTrackTab = it
                        selectedTrackIndex = 0
                    },
                    onOptionSelected = { _, option ->
                        applyMediaServerPlayerTrackOption(exoPlayer, option)
                        showTrackMenu = false
                        interact()
                    },
                )
            }
            if (showInfo) {
                BelvaLinPlaybackInfoOverlay(
                    player = exoPlayer,
                    selectedSource = request.subtitle,
                    videoDisplayMode = videoDisplayMode,
                    onClose = { showInfo = false; interact() },
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                )
            }
        }
        // The box asks for focus once so remote keys reach its key handler.
        LaunchedEffect(Unit) {
            focus.requestFocus()
        }
        }
    }
}

/**
 * Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; negative values show as
 * "0:00".
 */
fun formatTvTime(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1_000L
    val h = seconds / 3_600L
    val m = seconds / 60L % 60L
    val s = seconds % 60L
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
