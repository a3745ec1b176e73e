/*
 * Plays a live TV stream or a provider catch-up archive full screen in a dialog, with Media3
 * ExoPlayer drawing into a PlayerView and Compose state holders driving the overlays. The
 * composable builds one player per request URI and polls its position into state every 500 ms. It
 * passes the same state holders to the key handler, the on-screen controls and the top-level
 * action functions below, so remote keys and buttons change the same state. For archive playback
 * the shown position is an offset plus the player position. A seek outside the loaded stream
 * becomes a pending value, which a debounced effect turns into a new catch-up URL.
 */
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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

/**
 * Shows playback for request until onBack is called. State remembered with request.uri as key is
 * rebuilt for a new stream, while the track menu, display mode, error and similar UI state have no
 * key and survive a URI change.
 */
@Composable
internal fun BelvaLinTvPlaybackScreen(request: BelvaLinTvPlayback, onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { BelvaLinSettingsStore(context) }
    val focus = remember { FocusRequester() }

    // The player is rebuilt only when the URI changes. It starts at request.positionMs and plays
    // as soon as it is ready, and each media item is given the MPEG-TS MIME type so the source
    // type does not depend on the URL's extension.
    val exoPlayer = remember(request.uri) {
        // Cross-protocol redirects are allowed so a stream that redirects between http and https
        // keeps playing.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BelvaLin AndroidTV")
            .setAllowCrossProtocolRedirects(true)
        ExoPlayer.Builder(context)
            .setRenderersFactory(BelvaLinRenderersFactory(context))
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
            .build()
            .also { player ->
                configureBelvaLinAudioHandling(player, true)
                // Track preferences are applied before the media item is set, so they already
                // govern the first track selection.
                applyBelvaLinTrackPreferences(player, settings)
                player.setMediaItem(
                    MediaItem.Builder().setUri(request.uri).setMimeType("video/mp2t").build(),
                    request.positionMs,
                )
                player.prepare()
                player.playWhenReady = true
            }
    }
    // Position shown in the controls, in programme time. While stopped for background it holds the
    // saved resume point, and while a seek is pending it holds the target.
    val playbackPositionState = remember(request.uri) { mutableLongStateOf(request.positionMs) }
    var playbackPositionMs by playbackPositionState
    val playbackDurationState = remember(request.uri) { mutableLongStateOf(0L) }
    var playbackDurationMs by playbackDurationState
    // The shown position is archiveOffsetMs plus the player's position. An archive player starts
    // at positionMs, so an offset of -positionMs makes the display start at 0: positionMs 5_000
    // gives -5_000 + 5_000 = 0. Live requests start with offset 0.
    val archiveOffsetState = remember(request.uri) { mutableLongStateOf(request.archive?.let { -request.positionMs } ?: 0L) }
    var archiveOffsetMs by archiveOffsetState
    // Non-null while an archive seek waits to become a new catch-up stream; the polling loop
    // leaves the shown position alone meanwhile.
    val pendingSeekState = remember(request.uri) { mutableStateOf<Long?>(null) }
    var pendingSeekMs by pendingSeekState
    val stoppedForBackgroundState = remember(request.uri) { mutableStateOf(false) }
    var stoppedForBackground by stoppedForBackgroundState
    val isPlayingState = remember { mutableStateOf(false) }
    val isPlaying by isPlayingState
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    // Bumped by interact; each change restarts the auto-hide effect below.
    val controlsInteractionState = remember { mutableIntStateOf(0) }
    val controlsInteraction by controlsInteractionState
    val controlTargetState = remember { mutableStateOf(BelvaLinPlaybackControlTarget.SEEK) }
    val controlTarget by controlTargetState
    val videoDisplayModeState = remember { mutableStateOf(BelvaLinVideoDisplayMode.FIT) }
    var videoDisplayMode by videoDisplayModeState
    // exoPlayer.currentTracks is not Compose state, so the two option lists are rebuilt only when
    // this revision counter changes.
    val selectedTracksRevisionState = remember { mutableIntStateOf(0) }
    val selectedTracksRevision by selectedTracksRevisionState
    val showTrackMenuState = remember { mutableStateOf(false) }
    var showTrackMenu by showTrackMenuState
    val showInfoState = remember { mutableStateOf(false) }
    var showInfo by showInfoState
    val selectedTrackTabState = remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    var selectedTrackTab by selectedTrackTabState
    val selectedTrackIndexState = remember { mutableIntStateOf(0) }
    var selectedTrackIndex by selectedTrackIndexState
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
    // An archive stream that cannot seek internally reloads the catch-up stream on every step, so
    // its step is at least a minute: a 10_000 ms setting becomes 60_000 ms.
    val seekStepMs = if (request.archive != null && !exoPlayer.isCurrentMediaItemSeekable) {
        maxOf(60_000L, settings.loadSeekIntervalMs())
    } else {
        settings.loadSeekIntervalMs()
    }

    // These are built from the same state holders that go to the key handler, so the on-screen
    // buttons and the remote act on one shared state.
    val toggle = BelvaLinTvPlaybackToggle(
        exoPlayer, controlsVisibleState, controlsInteractionState, request, stoppedForBackgroundState,
        playbackPositionState, pendingSeekState,
    )
    val openTracks = BelvaLinTvPlaybackOpenTracks(
        activeTrackOptions, showTrackMenuState, showInfoState, selectedTrackIndexState, controlsVisibleState,
        controlsInteractionState,
    )
    val retry = BelvaLinTvPlaybackRetry(
        errorState, request, exoPlayer, stoppedForBackgroundState, playbackPositionState, pendingSeekState,
        controlsVisibleState, controlsInteractionState,
    )

    // The listener only writes state; disposing removes it and releases the player.
    DisposableEffect(exoPlayer) {
        val listener = BelvaLinTvPlaybackListener(
            isPlayingState, isLoadingState, controlsVisibleState, selectedTracksRevisionState, request, errorState,
        )
        exoPlayer.addListener(listener)
        BelvaLinTvPlaybackDispose(exoPlayer, listener)
    }

    // The programme position is saved before stop() drops the loaded stream, and never below 0, so
    // resumePlayback can rebuild an archive stream from it.
    BelvaLinStopPlaybackOnBackground {
        playbackPositionMs = (archiveOffsetMs + exoPlayer.currentPosition).coerceAtLeast(0L)
        stoppedForBackground = true
        controlsVisible = true
        exoPlayer.pause()
        exoPlayer.stop()
    }

    // Polls every 500 ms for as long as this player exists; the loop ends when the effect leaves
    // composition or the player changes.
    LaunchedEffect(exoPlayer) {
        while (true) {
            // Skipped while stopped for background so the saved resume position is not overwritten
            // by the stopped player's position.
            if (!stoppedForBackground) {
                if (pendingSeekMs == null) {
                    playbackPositionMs = (archiveOffsetMs + exoPlayer.currentPosition).coerceAtLeast(0L)
                }
                // Live streams use the player's duration when it is positive, else the request's.
                // Archive streams always use request.durationMs, because the loaded catch-up
                // stream may start partway through the programme.
                playbackDurationMs =
                    if (request.archive == null) exoPlayer.duration.takeIf { it > 0L } ?: request.durationMs
                    else request.durationMs
            }
            delay(500)
        }
    }

    // Keyed on pendingSeekMs, so a newer seek cancels this one while it is suspended. Rapid seek
    // presses therefore collapse into one reload at the last target. Live requests return at once.
    LaunchedEffect(pendingSeekMs) {
        val targetMs = pendingSeekMs ?: return@LaunchedEffect
        val archive = request.archive ?: return@LaunchedEffect
        BelvaLinAppPlaybackLifecycle.awaitForeground()
        // The 350 ms pause gives a following seek time to replace this one before any stream is
        // loaded.
        delay(350)
        BelvaLinAppPlaybackLifecycle.awaitForeground()
        // The target start is the programme start plus the target in whole seconds; targetMs
        // 125_400 adds 125 s.
        val targetProgramme = archive.programme.copy(startEpochSeconds = archive.programme.startEpochSeconds + targetMs / 1_000L)
        val uri = buildXtreamCatchUpUrl(archive.session, archive.channel, targetProgramme)
        if (uri != null) {
            // The catch-up stream starts on a whole minute; the remaining seconds are seeked inside it.
            val misalignedSeconds = targetProgramme.startEpochSeconds.mod(60L)
            // Example with a programme start of 1_200 s and a target of 125_000 ms: the new start
            // is 1_325, misaligned is 5, the offset is (1_325 - 5 - 1_200) * 1_000 = 120_000, and
            // the player starts at 5_000. The display therefore shows 125_000.
            archiveOffsetMs = (targetProgramme.startEpochSeconds - misalignedSeconds - archive.programme.startEpochSeconds) * 1_000L
            error = null
            exoPlayer.setMediaItem(
                MediaItem.Builder().setUri(uri).setMimeType("video/mp2t").build(),
                misalignedSeconds * 1_000L,
            )
            exoPlayer.prepare()
            // Clears the background flag so polling resumes on the new stream.
            stoppedForBackground = false
        } else {
            // With no URL the player is paused, and the controls stay up with the message.
            error = "This programme is outside the provider’s catch-up window."
            exoPlayer.pause()
            controlsVisible = true
        }
        // Cleared last. This restarts the effect with null, which returns at once and lets polling
        // take over the position again.
        pendingSeekMs = null
    }

    // Hides the controls 4.5 s after the last interaction, but only while playing with no track
    // menu, info panel or error. Any change to these keys cancels a pending hide.
    LaunchedEffect(controlsInteraction, isPlaying, showTrackMenu, showInfo, error) {
        if (isPlaying && !showTrackMenu && !showInfo && error == null) {
            delay(4_500)
            controlsVisible = false
        }
    }

    // Back-press dismissal is off so that BackHandler, through close, shuts the track menu or info
    // panel before the screen is left.
    Dialog(
        onDismissRequest = { close(onBack, showTrackMenuState, controlsVisibleState, controlsInteractionState, showInfoState) },
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BelvaLinFocusRegion("tv-playback", true, false) {
        BackHandler { close(onBack, showTrackMenuState, controlsVisibleState, controlsInteractionState, showInfoState) }
        // The Box holds key focus and sees keys in the preview pass, before its children, so the
        // remote drives playback through the key handler.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("tv-playback")
                .focusRequester(focus)
                .onPreviewKeyEvent(
                    BelvaLinTvKeyHandler(
                        activeTrackOptions,
                        exoPlayer,
                        seekStepMs,
                        showTrackMenuState,
                        onBack,
                        controlsVisibleState,
                        controlsInteractionState,
                        showInfoState,
                        selectedTrackIndexState,
                        selectedTrackTabState,
                        request,
                        stoppedForBackgroundState,
                        playbackPositionState,
                        pendingSeekState,
                        playbackDurationState,
                        archiveOffsetState,
                        controlTargetState,
                        errorState,
                        videoDisplayModeState,
                    ),
                )
                .focusable(),
        ) {
            // The PlayerView only draws video: its controller is off and it is not focusable, so
            // focus stays on the Box. update reapplies the resize mode whenever the display mode
            // changes.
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
            // The controls and the track menu are not shown together; the info panel can appear
            // alongside the controls.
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
                        onSeekTo = {
                            seekTo(
                                exoPlayer, request, playbackDurationState, archiveOffsetState, pendingSeekState,
                                playbackPositionState, controlsVisibleState, controlsInteractionState, it,
                            )
                        },
                        onPlayPause = toggle,
                        onVideoMode = {
                            videoDisplayMode = videoDisplayMode.next()
                            interact(controlsVisibleState, controlsInteractionState)
                        },
                        onTracks = openTracks,
                        onInfo = {
                            showInfo = !showInfo
                            interact(controlsVisibleState, controlsInteractionState)
                        },
                    )
                    // An archive stream that cannot seek internally still seeks by reloading, so
                    // it gets a different hint from other unseekable streams.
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
            // In the error panel, Retry clears the error and resumes playback, while Back leaves
            // the screen directly instead of going through close.
            error?.let {
                Column(
                    Modifier.align(Alignment.Center).widthIn(max = 530.dp).belvaLinGlassSurface().padding(22.dp),
                ) {
                    Text(it, color = primaryText, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BelvaLinActionButton("Retry", onClick = retry)
                        BelvaLinActionButton("Back", onClick = onBack)
                    }
                }
            }
            if (showTrackMenu) {
                // Switching tab moves focus to the first option. Choosing an option applies it,
                // closes the menu and restarts the hide timer.
                MediaServerTrackMenu(
                    modifier = Modifier.align(Alignment.Center),
                    selectedTab = selectedTrackTab,
                    audioOptions = audioTrackOptions,
                    subtitleOptions = subtitleTrackOptions,
                    focusedIndex = selectedTrackIndex,
                    onTabSelected = {
                        selectedTrackTab = it
                        selectedTrackIndex = 0
                    },
                    onOptionSelected = { _, option ->
                        applyMediaServerPlayerTrackOption(exoPlayer, option)
                        showTrackMenu = false
                        interact(controlsVisibleState, controlsInteractionState)
                    },
                )
            }
            if (showInfo) {
                BelvaLinPlaybackInfoOverlay(
                    player = exoPlayer,
                    sourceLabel = request.subtitle,
                    videoDisplayMode = videoDisplayMode,
                    onClose = { showInfo = false; interact(controlsVisibleState, controlsInteractionState) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                )
            }
        }
        // Focuses the Box once on first composition so remote keys reach the handler.
        LaunchedEffect(Unit) {
            focus.requestFocus()
        }
        }
    }
}

/**
 * Formats milliseconds as H:MM:SS, or M:SS under an hour, and shows negative values as 0:00. For
 * example, 3_725_000 ms is 3_725 s, giving 1:02:05, and 65_000 ms gives 1:05.
 */
fun formatTvTime(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1_000L
    val h = seconds / 3_600L
    val m = seconds / 60L % 60L
    val s = seconds % 60L
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

// The screen's actions, over its state holders, so the key handler and the controls share them.

internal fun interact(shown: MutableState<Boolean>, pulse: MutableIntState) {
    // Showing the controls and bumping the counter restarts the auto-hide timer even when the
    // controls are already visible.
    shown.value = true
    pulse.intValue += 1
}

/**
 * Moves to requestedMs in programme time, either inside the loaded stream or, for archive
 * requests, by scheduling a reload.
 */
internal fun seekTo(
    player: ExoPlayer,
    request: BelvaLinTvPlayback,
    duration: MutableLongState,
    archiveOffset: MutableLongState,
    pendingSeek: MutableState<Long?>,
    position: MutableLongState,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
    requestedMs: Long,
) {
    // The request is clamped into [0, duration - 1]. An unknown duration of 0 becomes 1, so every
    // request then clamps to 0.
    val durationMs = duration.longValue.coerceAtLeast(1L)
    val clamped = requestedMs.coerceIn(0L, durationMs - 1L)
    // Seeks in place only when the target lies at or after the loaded stream's start; live
    // requests have offset 0, so any clamped target qualifies. With offset 120_000, a request for
    // 150_000 seeks the player to 30_000.
    if (player.isCurrentMediaItemSeekable && clamped >= archiveOffset.longValue) {
        player.seekTo((clamped - archiveOffset.longValue).coerceAtLeast(0L))
    } else if (request.archive != null) {
        pendingSeek.value = clamped
        position.longValue = clamped
    }
    interact(shown, pulse)
}

/**
 * Resumes after a pause, an error or a background stop. An archive stopped for background is
 * rebuilt from the saved position through the pending-seek effect, with playWhenReady set so it
 * plays once prepared.
 */
internal fun resumePlayback(
    request: BelvaLinTvPlayback,
    player: ExoPlayer,
    stoppedForBackground: MutableState<Boolean>,
    position: MutableLongState,
    pendingSeek: MutableState<Long?>,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
) {
    val archive = request.archive
    if (stoppedForBackground.value && archive != null) {
        pendingSeek.value = position.longValue
        player.playWhenReady = true
    } else {
        // A player left idle by stop() or an error must be prepared again before play() has any
        // effect.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }
    // Cleared on both paths so the polling loop resumes.
    stoppedForBackground.value = false
    interact(shown, pulse)
}

internal fun toggle(
    player: ExoPlayer,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
    request: BelvaLinTvPlayback,
    stoppedForBackground: MutableState<Boolean>,
    position: MutableLongState,
    pendingSeek: MutableState<Long?>,
) {
    // A buffering player reports isPlaying as false, so a press then goes to resumePlayback
    // instead of pausing.
    if (player.isPlaying) {
        player.pause()
        interact(shown, pulse)
    } else {
        resumePlayback(request, player, stoppedForBackground, position, pendingSeek, shown, pulse)
    }
}

/**
 * Opens the track menu with focus on the currently selected option and closes the info panel, so
 * the two do not overlap.
 */
internal fun openTracks(
    options: List<MediaServerPlayerTrackOption>,
    trackMenu: MutableState<Boolean>,
    info: MutableState<Boolean>,
    trackIndex: MutableIntState,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
) {
    trackMenu.value = true
    info.value = false
    trackIndex.intValue = selectedMediaServerPlayerTrackIndex(options)
    interact(shown, pulse)
}

/**
 * Back steps out one layer at a time: first the track menu, then the info panel, then the screen
 * itself. Leaving returns before interact, so no state is touched after onBack.
 */
internal fun close(
    onBack: () -> Unit,
    trackMenu: MutableState<Boolean>,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
    info: MutableState<Boolean>,
) {
    when {
        trackMenu.value -> trackMenu.value = false
        info.value -> info.value = false
        else -> return onBack()
    }
    interact(shown, pulse)
}

internal fun retry(
    error: MutableState<String?>,
    request: BelvaLinTvPlayback,
    player: ExoPlayer,
    stoppedForBackground: MutableState<Boolean>,
    position: MutableLongState,
    pendingSeek: MutableState<Long?>,
    shown: MutableState<Boolean>,
    pulse: MutableIntState,
) {
    // The error is cleared first so the error panel goes away and the auto-hide effect can run
    // again; resumePlayback then prepares a player the error left idle.
    error.value = null
    resumePlayback(request, player, stoppedForBackground, position, pendingSeek, shown, pulse)
}
