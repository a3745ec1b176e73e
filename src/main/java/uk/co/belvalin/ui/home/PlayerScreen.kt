/*
 * Plays a live TV channel full screen on a TV and layers overlays on top of it: a tuning spinner,
 * an error box with retry, an information overlay with the programme guide and timeshift controls,
 * a quick channel list and a context menu. LiveTvPlayerHost owns one LiveTvPlayerController and
 * opens PlayerScreen in a full-screen dialog, and PlayerScreen wraps PlayerScreenFocusContent in a
 * focus region. That composable keeps per-channel state holders, most of them keyed on the stream
 * id so they reset on a channel change. It hands the same holders to a player listener and a key
 * handler, so all three read and write one shared state. Coroutine effects fetch the guide, start
 * playback, poll the timeshift status and run an automatic recovery loop with growing delays,
 * while top-level helpers change, return to or retry channels, restore the last channel on start
 * and format times.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.BelvaLinRecentChannelStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

private const val LIVE_TV_AUDIO_LOG_TAG = "BelvaLinLiveAudio"
/**
 * Upper bound on automatic retries per channel. The buffering watchdog stops counting attempts
 * once recoveryAttempt reaches it, and the spinner shows the count against it, as in 2/5.
 */
private const val LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS = 5
/**
 * How long the player may stay buffering, 45 seconds, before the watchdog counts an attempt and
 * asks for a retry.
 */
private const val LIVE_TV_BUFFERING_RECOVERY_MS = 45_000L
/**
 * Width in seconds of the time bucket that keys the guide fetch. The clock ticks every 30 seconds,
 * but the bucket, and so the fetch, changes only once every 300 seconds.
 */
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
    // LocalTvLibrary may supply null; the context menu further down is shown only when it does
    // not.
    val appContainer = LocalTvLibrary.current
    // remember has no key here, so both stores are built once for this screen and kept across
    // channel changes.
    val recentChannelStore = remember { BelvaLinRecentChannelStore(context) }
    val settingsStore = remember { BelvaLinSettingsStore(context) }
    // The copy of the stream found in the channel list by id is preferred over the one passed in,
    // falling back to the passed stream when the list lacks it. The catch-up action reads its
    // archive days.
    val resolvedStream = channels.firstOrNull { it.id == stream.id } ?: stream
    // Keyed on the stream id, so the menu closes whenever the channel changes. Most holders below
    // use the same key, so each channel starts with no error, zero recovery attempts, a visible
    // unpinned overlay and closed timeshift controls.
    val contextMenuVisibleState = remember(stream.id) { mutableStateOf(false) }
    var contextMenuVisible by contextMenuVisibleState
    val player = playerController.player
    val playerFocusRequester = remember { FocusRequester() }
    // Seeded from the player's current state rather than a fixed value, so a player already
    // running this channel does not flash the spinner.
    val playerStateHolder = remember(stream.id) { mutableIntStateOf(player.playbackState) }
    var playerState by playerStateHolder
    val errorMessageState = remember(stream.id) { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // recoveryAttempt counts automatic retries since the last stretch of good playback.
    // recoveryRequestKey only ever grows, and each increment relaunches the retry effect below.
    val recoveryAttemptState = remember(stream.id) { mutableIntStateOf(0) }
    var recoveryAttempt by recoveryAttemptState
    val recoveryRequestKeyState = remember(stream.id) { mutableIntStateOf(0) }
    var recoveryRequestKey by recoveryRequestKeyState
    val lastRecoveryErrorState = remember(stream.id) { mutableStateOf<String?>(null) }
    var lastRecoveryError by lastRecoveryErrorState
    // Seeded with a status read at once; the polling effect refreshes it every 500 ms.
    val timeshiftStatusState = remember(stream.id) { mutableStateOf(playerController.timeshiftStatus()) }
    var timeshiftStatus by timeshiftStatusState
    val overlayVisibleState = remember(stream.id) { mutableStateOf(true) }
    var overlayVisible by overlayVisibleState
    val overlayPinnedState = remember(stream.id) { mutableStateOf(false) }
    var overlayPinned by overlayPinnedState
    val timeshiftControlsActiveState = remember(stream.id) { mutableStateOf(false) }
    var timeshiftControlsActive by timeshiftControlsActiveState
    // Starts at 1, the Play/Pause button of the overlay's timeshift row, where 0 is -30s, 2 is
    // +30s and 3 is Go Live.
    val timeshiftControlIndexState = remember(stream.id) { mutableIntStateOf(1) }
    var timeshiftControlIndex by timeshiftControlIndexState
    var epgProgrammes by remember(stream.id) { mutableStateOf(emptyList<XtreamEpgProgramme>()) }
    // Starts true so the overlay shows its loading line until the first fetch for the channel
    // ends.
    var epgLoading by remember(stream.id) { mutableStateOf(true) }
    // Unkeyed, so the clock in whole epoch seconds survives channel changes.
    var nowEpochSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    // Integer division: 1,000,200 s and 1,000,299 s both give bucket 3,334, while 1,000,500 s
    // gives 3,335, which relaunches the guide fetch.
    val nowBucket = nowEpochSeconds / LIVE_TV_EPG_REVALIDATE_SECONDS
    // -1 when the playing stream is not in the list; later uses coerce it to 0 or hide the channel
    // number in that case.
    val streamIndex = channels.indexOfFirst { it.id == stream.id }
    // The quick panel and its cursor are keyed on the category rather than the stream. Stepping
    // through channels of one category keeps them, and a category change resets them, with the
    // cursor on the current channel or on 0 when that channel is absent.
    val panelOpenState = remember(stream.categoryId) { mutableStateOf(false) }
    var panelOpen by panelOpenState
    val channelIndexState = remember(stream.categoryId) {
        mutableIntStateOf(streamIndex.coerceAtLeast(0))
    }
    var channelIndex by channelIndexState
    // Unkeyed, so it outlives channel changes; it holds the channel that a return to the last
    // channel goes back to.
    val previousChannelState = remember { mutableStateOf<XtreamStream?>(null) }
    var previousChannel by previousChannelState
    // Holds the id seen on the previous run of the effect below. When the id changes, the effect
    // stores the channel that was playing before as previousChannel, looked up in the current
    // list, and stores null if that list lacks it.
    var lastObservedStreamId by remember { mutableStateOf(stream.id) }
    LaunchedEffect(stream.id) {
        if (lastObservedStreamId != stream.id) {
            previousChannel = channels.firstOrNull { it.id == lastObservedStreamId }
            lastObservedStreamId = stream.id
        }
    }
    // The start is inclusive and the end exclusive. For a programme from 1,000 to 4,600 s, at
    // 4,600 s it is no longer current and the programme starting then takes over.
    val currentProgramme = epgProgrammes.firstOrNull {
        nowEpochSeconds >= it.startEpochSeconds && nowEpochSeconds < it.endEpochSeconds
    }
    // -1 when nothing airs now, which sends nextProgramme to its fallback search.
    val currentIndex = currentProgramme?.let { epgProgrammes.indexOf(it) } ?: -1
    // The programme after the current one, or else the first one that has not started yet.
    val nextProgramme = (if (currentIndex >= 0) epgProgrammes.getOrNull(currentIndex + 1) else null)
        ?: epgProgrammes.firstOrNull { it.startEpochSeconds > nowEpochSeconds }
    // Focus is requested only after awaiting frames, so the box's focus requester is attached
    // first; runCatching swallows a failed request instead of crashing the screen.
    LaunchedEffect(stream.id) {
        awaitBelvaLinFocusFrames()
        runCatching { playerFocusRequester.requestFocus() }
    }

    // On each channel the overlay shows for 4 seconds and then hides, unless a timeshift action
    // pinned it during that wait.
    LaunchedEffect(stream.id) {
        overlayVisible = true
        overlayPinned = false
        delay(4000)
        if (!overlayPinned) overlayVisible = false
    }
    // Ticks the clock every 30 seconds for the life of the screen. The tick drives guide progress,
    // remaining minutes and the fetch bucket.
    LaunchedEffect(Unit) {
        while (true) {
            nowEpochSeconds = System.currentTimeMillis() / 1000L
            delay(30_000)
        }
    }
    // Polls the controller every 500 ms so the timeshift text and buttons follow the player; the
    // loop is cancelled when the player or the channel changes.
    LaunchedEffect(player, stream.id) {
        while (true) {
            timeshiftStatus = playerController.timeshiftStatus()
            delay(500)
        }
    }
    // Runs for a new session, channel or time bucket. The loading line shows only while no
    // programmes are held, so a periodic refresh does not blank the guide. On failure the previous
    // list stays, and loading ends either way. The result map is read by the stream id, and a
    // missing entry gives an empty list.
    LaunchedEffect(session, stream.id, nowBucket) {
        epgLoading = epgProgrammes.isEmpty()
        XtreamGuideClient.getProgrammesForStreams(
            context,
            session,
            listOf(stream),
            forceRefresh = false,
        )
            .onSuccess { epgProgrammes = it[stream.id].orEmpty() }
        epgLoading = false
    }
    // Starts playback for the channel and records it as recent. The spinner state is forced only
    // when the controller is on another stream, since the quick panel and channel changes may
    // already have started this one. Once play returns, the player's real state replaces it. The
    // last channel is saved only while the remember setting is on.
    LaunchedEffect(session, stream.id) {
        errorMessage = null
        if (playerController.currentStreamId != stream.id) {
            playerState = Player.STATE_BUFFERING
        }
        playerController.play(session, stream)
        playerState = player.playbackState
        recentChannelStore.record(session, stream)
        if (settingsStore.loadRememberLastChannel()) {
            settingsStore.saveLastChannel(stream.id, stream.categoryId)
        }
    }
    // Performs one delayed retry per increment of recoveryRequestKey; the starting key of 0
    // returns at once, so nothing runs on entry. A new increment cancels a pending wait and starts
    // over. The wait grows with the attempt: attempt 1 waits 750 ms, attempt 3 waits 3 s, and
    // attempt 5 or more waits 7.5 s. The retry is skipped if the controller moved to another
    // stream during the wait.
    LaunchedEffect(recoveryRequestKey, stream.id) {
        if (recoveryRequestKey <= 0) return@LaunchedEffect
        delay(
            when (recoveryAttempt) {
                1 -> 750L
                2 -> 1_500L
                3 -> 3_000L
                4 -> 5_000L
                else -> 7_500L
            },
        )
        if (playerController.currentStreamId == stream.id) {
            playerController.retryCurrent()
        }
    }

    // Buffering watchdog. It relaunches whenever the observed state changes and acts only while
    // that state is buffering. After 45 seconds it rechecks the player itself rather than the
    // state copy. It counts a new attempt only below the maximum, and that attempt schedules a
    // retry through the key. Clearing the error message keeps the spinner, not the error box, on
    // screen.
    LaunchedEffect(playerState, stream.id) {
        if (playerState != Player.STATE_BUFFERING) return@LaunchedEffect
        delay(LIVE_TV_BUFFERING_RECOVERY_MS)
        if (
            player.playbackState == Player.STATE_BUFFERING &&
            playerController.currentStreamId == stream.id &&
            recoveryAttempt < LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS
        ) {
            recoveryAttempt += 1
            lastRecoveryError = "Playback remained buffered for too long"
            errorMessage = null
            recoveryRequestKey += 1
        }
    }

    // Clears the recovery record once playback has stayed ready for 5 seconds after at least one
    // attempt. Keying on the attempt count restarts the wait if another attempt is counted in the
    // meantime. Rechecking the player skips the reset if playback dropped during the wait.
    LaunchedEffect(playerState, stream.id, recoveryAttempt) {
        if (playerState != Player.STATE_READY || recoveryAttempt <= 0) return@LaunchedEffect
        delay(5_000)
        if (player.playbackState == Player.STATE_READY && playerController.currentStreamId == stream.id) {
            recoveryAttempt = 0
            lastRecoveryError = null
            errorMessage = null
        }
    }

    // The listener shares the recovery state holders, so its updates reach the same state that the
    // retry path resets. Disposing removes exactly this instance, which keeps a listener from being
    // left on the player when the effect leaves or restarts.
    DisposableEffect(player, stream.id) {
        val listener = LiveTvPlayerListener(
            stream = stream,
            player = player,
            playerState = playerStateHolder,
            errorMessage = errorMessageState,
            recoveryAttempt = recoveryAttemptState,
            recoveryRequestKey = recoveryRequestKeyState,
            lastRecoveryError = lastRecoveryErrorState,
        )
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }

    // Each press of back closes one layer, innermost first: the timeshift controls, then the
    // channel panel, then the overlay. Only when none of these is open does back leave the player.
    // Closing the panel shows the overlay again, while closing the controls hides it.
    BackHandler {
        when {
            timeshiftControlsActive -> {
                timeshiftControlsActive = false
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
    // A one-slot array holds the PlayerView made by the factory below, so the disposable, created
    // before the view exists, can still reach it later. The slot stays empty until the factory
    // runs.
    val playerView = remember { arrayOfNulls<PlayerView>(1) }
    DisposableEffect(playerController) {
        PlayerViewDisposable(playerView, playerController)
    }
    // Keys reach the handler in the preview pass, before the focusable box and the Android view
    // see them. The handler receives the state holders rather than their values, so it reads and
    // writes the same panel, overlay, timeshift, recovery and previous-channel state as this
    // composable. focusRequester comes before focusable in the chain so the requester can move
    // focus to this box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("live-player")
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .onPreviewKeyEvent(
                PlayerScreenKeyHandler(
                    tvLibrary = appContainer,
                    stream = stream,
                    currentProgramme = currentProgramme,
                    channels = channels,
                    playerController = playerController,
                    currentChannelIndex = streamIndex,
                    showTvOptions = contextMenuVisibleState,
                    quickChannelListVisible = panelOpenState,
                    quickChannelIndex = channelIndexState,
                    session = session,
                    onChannelChange = onChannelChange,
                    overlayVisible = overlayVisibleState,
                    timeshiftControlsActive = timeshiftControlsActiveState,
                    timeshiftStatus = timeshiftStatusState,
                    timeshiftControlIndex = timeshiftControlIndexState,
                    overlayPinned = overlayPinnedState,
                    previousChannel = previousChannelState,
                    errorMessage = errorMessageState,
                    recoveryAttempt = recoveryAttemptState,
                    lastRecoveryError = lastRecoveryErrorState,
                    playerState = playerStateHolder,
                ),
            )
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once for this AndroidView, so the view is stored and first attached
        // there. The view's own controller and buffering indicator are off because this screen
        // draws both. Its descendants cannot take focus, which keeps focus on the box holding the
        // key handler.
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
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    contentDescription = "Live TV video surface"
                    playerController.attach(this)
                }
            },
            // Attached again on update so the view takes the player back if another view had it.
            update = { playerController.attach(it) },
        )
        // A full-size tap target over the video that shows the overlay. It is disabled while the
        // panel is open or an error is shown.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !panelOpen && errorMessage == null) {
                    overlayVisible = true
                }
        )

        // The spinner and the error box never show together, because the spinner requires no error
        // message.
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
                // Once recovery has started, the label shows the attempt count, for example
                // "Reconnecting News…  2/5"; before that it reads "Tuning News…".
                Text(
                    text = if (recoveryAttempt > 0) "Reconnecting ${stream.name}…  $recoveryAttempt/$LIVE_TV_AUTO_RECOVERY_MAX_ATTEMPTS" else "Tuning ${stream.name}…",
                    color = BelvaLinThemedColor(0xFFB9C7D6),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Copied to a local val because a delegated var cannot be smart cast to non-null.
        val fatalErrorMessage = errorMessage
        if (fatalErrorMessage != null) {
            // A click retries the current stream, clears the recovery record and shows the spinner
            // until the listener reports a new state, the same steps that retryChannel takes.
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

        // The panel and the information overlay are exclusive, and the panel wins when both flags
        // are set.
        if (panelOpen) {
            // A full-screen tap catcher behind the panel, so a tap outside the panel closes it and
            // brings the overlay back.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        panelOpen = false
                        overlayVisible = true
                    },
            )
            // Tuning the channel already playing only closes the panel. Another channel is started
            // on the controller before the host is told of it. An index outside the list moves the
            // cursor and closes the panel but tunes nothing.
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
            // The overlay takes positional arguments. The channel number is the 1-based position,
            // or null when the stream is absent from the list, which hides the count.
            PlayerInformationOverlay(
                stream,
                currentProgramme,
                nextProgramme,
                epgLoading,
                nowEpochSeconds,
                streamIndex.takeIf { it >= 0 }?.plus(1),
                channels.size,
                timeshiftStatus,
                timeshiftControlsActive,
                timeshiftControlIndex,
                {
                    // Each timeshift action reads the status at once instead of waiting for the
                    // next poll, and keeps the overlay shown and pinned; Go Live unpins it
                    // instead.
                    playerController.rewindLive()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.togglePlayPause()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.fastForwardLive()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = true
                },
                {
                    playerController.goLive()
                    timeshiftStatus = playerController.timeshiftStatus()
                    overlayVisible = true
                    overlayPinned = false
                },
                {
                    // Opening the panel puts its cursor on the current channel, or on the first
                    // one when the stream is not in the list, and hides the overlay.
                    channelIndex = streamIndex.coerceAtLeast(0)
                    panelOpen = true
                    overlayVisible = false
                },
                Modifier.align(Alignment.BottomStart),
            )
        }
    }
    val tvLibrary = appContainer
    // The menu needs the library for its record, catch-up and recordings actions, so it is not
    // shown without one. Catch-up is offered only for a channel whose archive days are not zero,
    // and Go live only while playback is behind the live edge.
    if (contextMenuVisible && tvLibrary != null) {
        BelvaLinContextMenu(
            title = stream.name,
            actions = buildList {
                add(BelvaLinContextAction("record", "Record now", onClick = {
                    tvLibrary.record(stream, currentProgramme)
                }))
                if (resolvedStream.tvArchiveDays != 0) {
                    add(BelvaLinContextAction("catch-up", "Catch-up", onClick = {
                        tvLibrary.catchUp(resolvedStream)
                    }))
                }
                add(BelvaLinContextAction("recordings", "Recordings", onClick = tvLibrary.openLibrary))
                if (!timeshiftStatus.isAtLiveEdge) {
                    add(BelvaLinContextAction("go-live", "Go live", onClick = { playerController.goLive() }))
                }
            },
            onDismiss = { contextMenuVisible = false },
        )
    }
}

// ─── Live TV quick-channel overlay ──────────────────────────────────────────

@Composable
private fun LiveTvQuickChannelOverlay(
    channels: List<XtreamStream>,
    selectedIndex: Int,
    currentStreamId: String,
    onTune: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamps the selection into the list. For an empty list lastIndex is -1, so the range becomes
    // 0..0 and safeIndex is 0.
    val safeIndex = selectedIndex.coerceIn(0, (channels.lastIndex).coerceAtLeast(0))
    // Visible window of rows, kept roughly centred on the selection.
    val windowSize = 9
    val half = windowSize / 2
    // Up to 9 rows are drawn, with the selection fifth where possible. With 20 channels and
    // selection 12 the window starts at 8 and shows rows 8 to 16. With selection 18 the start of
    // 14 is clamped to 11, showing rows 11 to 19. With 5 channels the start is 0 and all 5 rows
    // show.
    val startIndex = (safeIndex - half).coerceIn(0, (channels.size - windowSize).coerceAtLeast(0))
    val endIndex = (startIndex + windowSize).coerceAtMost(channels.size)

    Column(
        modifier = modifier
            .width(330.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BelvaLinThemedColor(0xF20B1118))
            .border(1.dp, BelvaLinThemedColor(0xFF40566B), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "CHANNELS",
                color = BelvaLinThemedColor(0xFF8DBEF5),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The 1-based position of the selection. The empty case is spelled out because
            // safeIndex is 0 there, which would otherwise read 1 / 0.
            Text(
                text = if (channels.isEmpty()) "0 / 0" else "${safeIndex + 1} / ${channels.size}",
                color = BelvaLinThemedColor(0xFF8190A2),
                fontSize = 9.sp,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        if (channels.isEmpty()) {
            Text(
                text = "No channels available",
                color = BelvaLinThemedColor(0xFFADB8C5),
                fontSize = 10.sp,
            )
        } else {
            // Only the rows in the window are composed, and each row tunes its own index on click.
            for (index in startIndex until endIndex) {
                val stream = channels[index]
                val selected = index == safeIndex
                val rowModifier = Modifier.fillMaxWidth().background(
                    when {
                        selected -> BelvaLinThemedColor(0xFF294A66)
                        else -> Color.Transparent
                    },
                    BelvaLinShapes.card,
                ).border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) BelvaLinThemedColor(0xFF9CC6EC) else Color.Transparent,
                    shape = BelvaLinShapes.card,
                ).clickable { onTune(index) }.padding(horizontal = 9.dp, vertical = 7.dp)

                Row(
                    modifier = rowModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Row numbers are 1-based and padded to two digits, so index 4 shows 05 and
                    // index 120 shows 121.
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        modifier = Modifier.width(28.dp),
                        color = BelvaLinThemedColor(0xFF7F93AA),
                        fontSize = 9.sp,
                    )
                    Text(
                        text = stream.name,
                        modifier = Modifier.weight(1f),
                        color = if (selected) Color.White else BelvaLinThemedColor(0xFFC3CDD8),
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // Marks the channel playing now, which can differ from the highlighted cursor
                    // row.
                    if (stream.id == currentStreamId) {
                        Text(
                            text = "NOW",
                            color = BelvaLinThemedColor(0xFF8DBEF5),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The hint line also closes the panel when clicked.
        Text(
            text = "↑ ↓  Move     OK  Tune     ←  Close",
            modifier = Modifier.clickable { onClose() },
            color = BelvaLinThemedColor(0xFF7F8D9E),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Draws the player information overlay: the channel header, the programme details,
// the timeshift controls and the key hints.
@Composable
private fun PlayerInformationOverlay(
    stream: XtreamStream,
    currentProgramme: XtreamEpgProgramme?,
    nextProgramme: XtreamEpgProgramme?,
    epgLoading: Boolean,
    nowEpochSeconds: Long,
    channelNumber: Int?,
    channelCount: Int,
    timeshiftStatus: LiveTvTimeshiftStatus,
    timeshiftControlsActive: Boolean,
    timeshiftControlIndex: Int,
    onTimeshiftRewind: () -> Unit,
    onTimeshiftPlayPause: () -> Unit,
    onTimeshiftFastForward: () -> Unit,
    onGoLive: () -> Unit,
    onOpenChannels: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The fraction of the current programme already aired, clamped to 0..1; a zero or negative
    // duration counts as 1 second to avoid dividing by zero. For example, a programme from 1,000
    // to 4,600 s at 1,900 s gives 900 / 3,600 = 0.25. With no current programme the fraction is 0.
    val progress = currentProgramme?.let { programme ->
        val duration = (programme.endEpochSeconds - programme.startEpochSeconds).coerceAtLeast(1L)
        ((nowEpochSeconds - programme.startEpochSeconds).coerceIn(0, duration).toFloat() / duration).coerceIn(0f, 1f)
    } ?: 0f
    // Minutes left, rounded up: 61 s left gives (61 + 59) / 60 = 2, exactly 60 s gives 1, and a
    // past end gives 0. The value is null when nothing airs now.
    val remainingMinutes = currentProgramme?.let {
        ((it.endEpochSeconds - nowEpochSeconds).coerceAtLeast(0L) + 59L) / 60L
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(252.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        BelvaLinThemedColor(0xB8000000),
                        BelvaLinThemedColor(0xF5000000)
                    )
                )
            )
            .padding(start = 34.dp, top = 54.dp, end = 34.dp, bottom = 24.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Tapping the header opens the channel panel, as the hint line does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenChannels() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(BelvaLinThemedColor(0xFF121821))
                        .border(1.dp, BelvaLinThemedColor(0xFF273140), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank icon URL counts as none; the first letter of the name, upper-cased,
                    // then stands in for the logo.
                    val icon = stream.iconUrl?.takeIf { it.isNotBlank() }
                    if (icon != null) {
                        AsyncImage(
                            model = icon,
                            contentDescription = "${stream.name} logo",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(5.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            stream.name.take(1).uppercase(),
                            color = BelvaLinThemedColor(0xFF8F9AAB),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stream.name,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The position line needs both a known number and a non-empty list.
                    if (channelNumber != null && channelCount > 0) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "$channelNumber / $channelCount",
                            color = BelvaLinThemedColor(0xFF8995A6),
                            fontSize = 10.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Loading takes precedence; then the current programme shows, else the next one, else
            // a placeholder.
            if (epgLoading) {
                Text(
                    "Loading programme information…",
                    color = BelvaLinThemedColor(0xFF8D98A7),
                    fontSize = 10.sp
                )
            } else if (currentProgramme != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${formatPlayerTime(currentProgramme.startEpochSeconds)} – ${formatPlayerTime(currentProgramme.endEpochSeconds)}",
                        color = BelvaLinThemedColor(0xFF8EADE0),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        currentProgramme.title,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    remainingMinutes?.let { minutes ->
                        Spacer(Modifier.width(12.dp))
                        // One minute or less, which includes 0, reads as Ending soon.
                        Text(
                            text = if (minutes <= 1) "Ending soon" else "$minutes min left",
                            color = BelvaLinThemedColor(0xFF9FB1C3),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(BelvaLinThemedColor(0xFF323A45))
                ) {
                    // The inner bar fills the progress fraction of the track's width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(BelvaLinThemedColor(0xFF669CE7))
                    )
                }
                // The description shows only when it has non-blank text, in at most two lines.
                if (currentProgramme.description.isNotBlank()) {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        currentProgramme.description,
                        color = BelvaLinThemedColor(0xFFB0B8C3),
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            } else if (nextProgramme != null) {
                Text(
                    text = "Up next  ${formatPlayerTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                    color = BelvaLinThemedColor(0xFFB4BEC9),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Text(
                    "Programme information unavailable",
                    color = BelvaLinThemedColor(0xFF818C9B),
                    fontSize = 10.sp
                )
            }

            Spacer(Modifier.weight(1f))
            // The timeshift row exists only when the controller reports timeshift support.
            if (timeshiftStatus.supported) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Paused is tested before the live edge, so a paused player always shows its
                    // lag. For example, paused 95 s behind reads "PAUSED  ·  LIVE -01:35".
                    Text(
                        text = when {
                            timeshiftStatus.isPaused -> "PAUSED  ·  LIVE -${formatTimeshiftOffset(timeshiftStatus.behindLiveMs)}"
                            timeshiftStatus.isAtLiveEdge -> "LIVE  ·  ${formatTimeshiftOffset(timeshiftStatus.availableDurationMs)} buffer"
                            else -> "LIVE -${formatTimeshiftOffset(timeshiftStatus.behindLiveMs)}  ·  ${formatTimeshiftOffset(timeshiftStatus.availableDurationMs)} available"
                        },
                        color = if (timeshiftStatus.isAtLiveEdge && !timeshiftStatus.isPaused) {
                            // The highlight colour is used only while playing at the live edge.
                            BelvaLinThemedColor(0xFF8DBEF5)
                        } else {
                            BelvaLinThemedColor(0xFFD4DEE9)
                        },
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.weight(1f))
                    LiveTvTimeshiftAction(
                        label = "-30s",
                        onClick = onTimeshiftRewind,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 0
                    )
                    Spacer(Modifier.width(6.dp))
                    LiveTvTimeshiftAction(
                        label = if (timeshiftStatus.isPaused) "Play" else "Pause",
                        onClick = onTimeshiftPlayPause,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 1
                    )
                    Spacer(Modifier.width(6.dp))
                    LiveTvTimeshiftAction(
                        label = "+30s",
                        onClick = onTimeshiftFastForward,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 2
                    )
                    // Go Live appears only behind the live edge, and key index 3 selects it.
                    if (!timeshiftStatus.isAtLiveEdge) {
                        Spacer(Modifier.width(6.dp))
                        LiveTvTimeshiftAction(
                            label = "Go Live",
                            onClick = onGoLive,
                            accent = true,
                            selected = timeshiftControlsActive && timeshiftControlIndex == 3
                        )
                    }
                }
                Spacer(Modifier.height(7.dp))
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // The next programme goes on the bottom line only when a current one is shown
                // above it. Otherwise the Up next line has already named it, and a spacer keeps
                // the hints to the right.
                if (currentProgramme != null && nextProgramme != null) {
                    Text(
                        text = "Next  ${formatPlayerTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                        modifier = Modifier.weight(1f),
                        color = BelvaLinThemedColor(0xFF8894A4),
                        fontSize = 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.width(20.dp))
                // The hints follow the key mode, checked in order: controls open, then timeshift
                // supported while paused or behind live, then supported at the live edge, else no
                // timeshift.
                Text(
                    text = when {
                        timeshiftStatus.supported && timeshiftControlsActive -> "←→  Select     OK  Activate     Back  Close controls"
                        timeshiftStatus.supported && (timeshiftStatus.isPaused || !timeshiftStatus.isAtLiveEdge) -> "OK  Controls     ←  -30s     →  +30s     Hold OK  Options     Back  Browse"
                        timeshiftStatus.supported -> "OK  Timeshift controls     Hold OK  Options     ↑↓  Channel     →  Channels"
                        else -> "←  Last Channel     ↑↓  Channel     →  Channels     Hold OK  Options"
                    },
                    color = BelvaLinThemedColor(0xFF707C8D),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { onOpenChannels() }
                )
            }
        }
    }
}

/**
 * A small labelled button for the timeshift row; selected marks the button under the key cursor,
 * and accent is set for Go Live.
 */
@Composable
private fun LiveTvTimeshiftAction(
    label: String,
    onClick: () -> Unit,
    accent: Boolean = false,
    selected: Boolean = false,
) {
    Box(
        modifier = Modifier
            .clip(BelvaLinShapes.card)
            .background(
                when {
                    // Selected takes precedence over accent for both the fill and the border.
                    selected -> BelvaLinThemedColor(0xFF426C8C)
                    accent -> BelvaLinThemedColor(0xFF365A78)
                    else -> BelvaLinThemedColor(0xB826303A)
                },
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = when {
                    selected -> BelvaLinThemedColor(0xFFB9E0FF)
                    accent -> BelvaLinThemedColor(0xFF8DBEF5)
                    else -> BelvaLinThemedColor(0xFF4B5A69)
                },
                shape = BelvaLinShapes.card,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
            Text(
                text = label,
                color = BelvaLinThemedColor(0xFFDCE6F0),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
            )
    }
}

/**
 * Works in whole seconds and treats negative input as 0. 3,725,000 ms gives 1:02:05, while 95,000
 * ms gives 01:35, since hours appear only when non-zero. Locale.US keeps the digits Western.
 */
private fun formatTimeshiftOffset(durationMs: Long): String {
    val totalSeconds = (durationMs.coerceAtLeast(0L) / 1_000L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    } else {
        "%02d:%02d".format(Locale.US, minutes, seconds)
    }
}

/**
 * Logs one debug line for each audio track across all audio groups, with its selection, support
 * and format fields, and logs a warning when no audio track is found. Indexes are those of the
 * Tracks groups, and a missing mime type or codec prints as unknown.
 */
internal fun logLiveTvAudioTracks(stream: XtreamStream, tracks: Tracks) {
    var trackCount = 0
    tracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
        for (trackIndex in 0 until group.length) {
            trackCount++
            val format = group.getTrackFormat(trackIndex)
            Log.d(
                "BelvaLinLiveAudio",
                buildString {
                    append("channel=\"${stream.name}\" ")
                    append("group=$groupIndex ")
                    append("track=$trackIndex ")
                    append("selected=${group.isTrackSelected(trackIndex)} ")
                    append("supported=${group.isTrackSupported(trackIndex)} ")
                    append("mime=${format.sampleMimeType ?: "unknown"} ")
                    append("codecs=${format.codecs ?: "unknown"} ")
                    append("channels=${format.channelCount} ")
                    append("sampleRate=${format.sampleRate} ")
                    append("bitrate=${format.bitrate}")
                },
            )
        }
    }
    if (trackCount == 0) {
        Log.w("BelvaLinLiveAudio", "channel=\"${stream.name}\" no audio tracks detected")
    }
}

/**
 * Treats an error as transient when its code name contains TIMEOUT or starts with ERROR_CODE_IO_.
 * For example, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED and ERROR_CODE_TIMEOUT match, while
 * ERROR_CODE_DECODING_FAILED does not.
 */
internal fun isTransientLiveTvPlaybackError(error: PlaybackException): Boolean {
    val codeName = error.errorCodeName.uppercase(Locale.US)
    return codeName.contains("TIMEOUT") || codeName.startsWith("ERROR_CODE_IO_")
}

// Walks the cause chain looking for an HTTP response code failure.
internal fun findHttpResponseError(throwable: Throwable?): HttpDataSource.InvalidResponseCodeException? {
    // Returns the outermost match in the chain; a null throwable, or a chain without a match,
    // gives null.
    var current = throwable
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) return current
        current = current.cause
    }
    return null
}

/**
 * Formats as 24-hour HH:mm in the default locale and the device's time zone. A new formatter is
 * made on every call, so no instance is shared. Any exception yields --:--.
 */
private fun formatPlayerTime(epochSeconds: Long): String =
    try {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000L))
    } catch (e: Exception) {
        "--:--"
    }

/**
 * Holds the live TV player of the Live TV section. [content] is given the player, the channel
 * playing full screen (null while none does) and the call that plays a channel full screen with
 * the channels its keys step through. [request] is a channel another section asked to play: it
 * is taken once and cleared through [onRequestTaken].
 */
@Composable
fun LiveTvPlayerHost(
    session: XtreamSession,
    request: Pair<XtreamStream, List<XtreamStream>>?,
    onRequestTaken: () -> Unit,
    content: @Composable (
        playerController: LiveTvPlayerController,
        fullScreenStream: XtreamStream?,
        onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    ) -> Unit,
) {
    val context = LocalContext.current
    // Made once per host and kept across channel changes and each opening of the dialog.
    val playerController = remember { LiveTvPlayerController(context) }
    // The player is released when the section leaves.
    DisposableEffect(playerController) { LiveTvPlayerDisposable(playerController) }
    // Keyed on the session, so a new session closes any open player. Holds the playing channel
    // together with the list its channel keys step through.
    var playing by remember(session) { mutableStateOf<Pair<XtreamStream, List<XtreamStream>>?>(null) }
    // Takes each non-null request once: it opens the player, and onRequestTaken lets the caller
    // clear the request, so the same request passed again later changes the key and is taken
    // again.
    LaunchedEffect(request) {
        request?.let {
            playing = it
            onRequestTaken()
        }
    }
    // The content sees which channel is full screen and can open the player with a channel and its
    // list.
    content(playerController, playing?.first) { stream, channels -> playing = stream to channels }
    playing?.let { (stream, channels) ->
        // The dialog's own back dismissal is off so that back goes through the player's layers.
        Dialog(
            onDismissRequest = { playing = null },
            properties = DialogProperties(
                dismissOnBackPress = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // A channel change keeps the current list, and back clears playing, which removes the
            // dialog.
            PlayerScreen(
                session = session,
                stream = stream,
                channels = channels,
                playerController = playerController,
                onChannelChange = { playing = it to channels },
                onBack = { playing = null },
            )
        }
    }
}

/**
 * The channel to play again on start: the last one played, with the channels of its category,
 * when restoring it is on and the provider still lists it; otherwise null.
 */
internal suspend fun restoreLastLiveChannel(
    context: Context,
    session: XtreamSession,
): Pair<XtreamStream, List<XtreamStream>>? {
    // Restoring reads a different setting from the one that gates saving in the player screen.
    val settingsStore = BelvaLinSettingsStore(context)
    if (!settingsStore.loadRestoreLastChannel()) return null
    val streamId = settingsStore.loadLastChannelStreamId() ?: return null
    // Uses the saved category's streams when they still contain the channel. With no saved
    // category, a failed load or the channel gone from that category, it falls back to all live
    // streams, and a failed load of those returns null.
    val channels = settingsStore.loadLastChannelCategoryId()
        ?.let { XtreamContentRepository.getLiveStreams(context, session, it).getOrNull() }
        ?.takeIf { list -> list.any { it.id == streamId } }
        ?: XtreamContentRepository.getAllLiveStreams(context, session).getOrNull()
        ?: return null
    // Null when the provider no longer lists the saved id in the chosen list.
    val stream = channels.firstOrNull { it.id == streamId } ?: return null
    return stream to channels
}

@Composable
internal fun PlayerScreen(
    session: XtreamSession,
    stream: XtreamStream,
    channels: List<XtreamStream>,
    playerController: LiveTvPlayerController,
    onChannelChange: (XtreamStream) -> Unit,
    onBack: () -> Unit,
) {
    // The region's name, live-player, matches the test tag on the player box.
    BelvaLinFocusRegion("live-player", true, false) {
        PlayerScreenFocusContent(
            session = session,
            stream = stream,
            channels = channels,
            playerController = playerController,
            onChannelChange = onChannelChange,
            onBack = onBack,
        )
    }
}

/**
 * Steps through the list with wraparound. For 10 channels, -1 from index 0 picks (0 - 1 + 10) % 10
 * = 9, and +1 from index 9 picks 0. The controller starts playing before the caller is told. The
 * call does nothing on an empty list or when the stream is not in the list.
 */
internal fun changeChannel(
    liveTvChannels: List<XtreamStream>,
    liveTvController: LiveTvPlayerController,
    liveTvSession: XtreamSession,
    onSelectChannel: (XtreamStream) -> Unit,
    stream: XtreamStream,
    direction: Int,
) {
    if (liveTvChannels.isEmpty()) {
        return
    }

    val currentIndex = liveTvChannels.indexOfFirst { it.id == stream.id }
    if (currentIndex < 0) {
        return
    }
    val entry = liveTvChannels[(currentIndex + direction + liveTvChannels.size) % liveTvChannels.size]
    liveTvController.play(liveTvSession, entry)
    onSelectChannel(entry)
}

/**
 * Switches back to the stored previous channel; nothing happens when none is stored or when it is
 * the channel already playing. The stored channel is not updated here; the player screen's effect
 * records the new previous channel when the id changes.
 */
internal fun returnToPreviousChannel(
    stream: XtreamStream,
    liveTvController: LiveTvPlayerController,
    liveTvSession: XtreamSession,
    onSelectChannel: (XtreamStream) -> Unit,
    previousLiveChannel: MutableState<XtreamStream?>,
) {
    val previous = previousLiveChannel.value ?: return
    if (previous.id == stream.id) {
        return
    }
    liveTvController.play(liveTvSession, previous)
    onSelectChannel(previous)
}

/**
 * Takes the same steps as the error box's click, on state holders passed in by the caller.
 */
internal fun retryChannel(
    liveTvController: LiveTvPlayerController,
    errorMessage: MutableState<String?>,
    recoveryAttempt: MutableIntState,
    lastRecoveryError: MutableState<String?>,
    playerState: MutableIntState,
) {
    // Every recovery counter and message is cleared before the retry, so the new attempt starts
    // from a clean slate rather than inheriting earlier misses.
    errorMessage.value = null
    recoveryAttempt.intValue = 0
    lastRecoveryError.value = null
    // The player shows as buffering until the retried stream reports its own state.
    playerState.intValue = Player.STATE_BUFFERING
    liveTvController.retryCurrent()
}
