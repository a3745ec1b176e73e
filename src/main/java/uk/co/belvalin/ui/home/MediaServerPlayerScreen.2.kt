package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewSource
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * The two tabs of the track menu. AUDIO is where the menu opens.
 */
private enum class MediaServerPlayerTrackMenuTab {
    AUDIO,
    SUBTITLES,
}

/**
 * Plays one resolved source. The player, its reporting loops and the listener all live and die
 * with the url and item.
 */
@Composable
private fun ResolvedMediaServerPlayerScreen(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playbackSource: MediaServerPlaybackSource,
    previousEpisode: MediaServerPlaybackItem?,
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onFinished: () -> Unit,
    onBack: () -> Unit,
) {
    val seekPreviewSource = rememberBelvaLinSeekPreviews(session, item, playbackSource.mediaSourceId)
    val context = LocalContext.current
    val playSessionId = playbackSource.playSessionId
    val url = playbackSource.url
    // Built from applicationContext, so the store does not hold the Activity. It is recreated only
    // if the composition's context changes.
    val settingsStore = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    val preferredAudioLanguage = remember(url) { settingsStore.loadPreferredAudioLanguage() }
    val preferredSubtitleLanguage = remember(url) { settingsStore.loadPreferredSubtitleLanguage() }
    val subtitleBehaviour = remember(url) { settingsStore.loadSubtitleBehaviour() }
    val seekIntervalMs = remember(url) { settingsStore.loadSeekIntervalMs() }
    // Keyed on url, so a new source builds a new player. The old one is released by the
    // DisposableEffect keyed on player. Settings read above are also re-read per url, so changed
    // preferences only apply to the next source.
    val player = remember(url) {
        // Redirects between http and https are followed. Connect times out after 15 s and each
        // read after 30 s.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BelvaLin/1.10 AndroidTV")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)
        val renderersFactory = BelvaLinRenderersFactory(context)
        ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { exoPlayer ->
                exoPlayer.configureBelvaLinAudioHandling()
                val trackSelectionBuilder = exoPlayer.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(preferredAudioLanguage.languageTag)
                    .setPreferredTextLanguage(preferredSubtitleLanguage.languageTag)
                // The preferred text language is already set above. Each branch then adjusts it,
                // and FORCED_ONLY clears it again. Moving that setter below this block would
                // change what every mode selects.
                when (subtitleBehaviour) {
                    BelvaLinSubtitleBehaviour.OFF -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(false)
                    }
                    // Drops the subtitle language preference, so that preference does not pick a
                    // text track in this mode. Text stays enabled and nothing is selected by
                    // default.
                    BelvaLinSubtitleBehaviour.FORCED_ONLY -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextLanguage(null)
                            .setPreferredTextRoleFlags(0)
                            .setIgnoredTextSelectionFlags(0)
                            .setSelectTextByDefault(false)
                    }
                    BelvaLinSubtitleBehaviour.ALWAYS -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(true)
                            .setSelectUndeterminedTextLanguage(preferredSubtitleLanguage.languageTag == null)
                    }
                    BelvaLinSubtitleBehaviour.AUTO -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(false)
                    }
                }
                exoPlayer.trackSelectionParameters = trackSelectionBuilder.build()
                exoPlayer.setMediaItem(mediaServerMediaItem(url))
                // The seek comes before prepare() so the first load starts at the resume point
                // instead of at 0. A resume position of zero or less starts from the beginning.
                if (item.resumePositionMs > 0L) {
                    exoPlayer.seekTo(item.resumePositionMs)
                }
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
    }
    // Not keyed on url. These values carry over to a new source until the polling loop overwrites
    // them.
    val currentPositionMs = remember { mutableLongStateOf(item.resumePositionMs) }
    val durationMs = remember { mutableLongStateOf(item.durationMs ?: 0L) }
    val playing = remember { mutableStateOf(true) }
    val overlayVisible = remember { mutableStateOf(true) }
    val videoDisplayMode = remember(url) { mutableStateOf(BelvaLinVideoDisplayMode.FIT) }
    val playbackControlTarget = remember(url) { mutableStateOf(BelvaLinPlaybackControlTarget.SEEK) }
    // The order here is the left/right order of the control buttons. Keep it in step with the
    // buttons drawn in MediaServerPlayerDialogContent. SEEK is left out on purpose, and the wrap
    // logic relies on indexOf returning -1 for it.
    val controlTargets = buildList {
        if (previousEpisode != null) {
            add(BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE)
        }
        add(BelvaLinPlaybackControlTarget.PLAY_PAUSE)
        if (nextEpisode != null) {
            add(BelvaLinPlaybackControlTarget.NEXT_EPISODE)
        }
        add(BelvaLinPlaybackControlTarget.VIDEO)
        add(BelvaLinPlaybackControlTarget.TRACKS)
        add(BelvaLinPlaybackControlTarget.INFO)
    }
    val playbackInfoVisible = remember(url) { mutableStateOf(false) }
    // The countdown resets when either the current or the next episode changes. The cancel and
    // transition flags reset per item only.
    val nextEpisodeCountdownSeconds = remember(item.id, nextEpisode?.id) { mutableStateOf<Int?>(null) }
    val nextEpisodeAutoPlayCancelled = remember(item.id) { mutableStateOf(false) }
    val nextTransitionRequested = remember(item.id) { mutableStateOf(false) }
    val pendingAction = remember(url) { mutableStateOf<Any?>(null) }
    val isPreparing = remember(url) { mutableStateOf(false) }
    val playMethod = remember(url) { mutableStateOf(playbackSource.playMethod) }
    val playbackDecision = remember(url) { mutableStateOf(playbackSource.playbackDecision) }
    val seekPositionMs = remember { mutableLongStateOf(0L) }
    val trackMenuVisible = remember { mutableStateOf(false) }
    val trackMenuTab = remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    val selectedTrackIndex = remember { mutableStateOf(0) }
    val suppressOverlay = remember { mutableStateOf(false) }
    val trackMenuRequested = remember { mutableStateOf(false) }
    // A new requester per item, so focus is requested again after an episode switch.
    val playerFocusRequester = remember(item.id) { FocusRequester() }
    val audioTrackOptions = buildMediaServerPlayerTrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO, false)
    val textTrackOptions = buildMediaServerPlayerTrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT, true)
    val trackOptions = if (trackMenuTab.value == MediaServerPlayerTrackMenuTab.AUDIO) {
        audioTrackOptions
    } else {
        textTrackOptions
    }
    val selectKeyHandler: (KeyEvent) -> Boolean = rememberTvSelectKeyHandler(
        {
            applyTrackSelection(
                nextEpisode,
                autoplayNextEnabled,
                nextEpisodeCountdownSeconds,
                nextEpisodeAutoPlayCancelled,
                session,
                item,
                playSessionId,
                player,
                onPlayNext,
                nextTransitionRequested,
                onPlaybackChanged,
                suppressOverlay,
                pendingAction,
                isPreparing,
                playbackSource,
                playMethod,
                playbackDecision,
                playing,
                overlayVisible,
                seekPositionMs,
                playbackControlTarget,
                previousEpisode,
                onPlayPrevious,
                videoDisplayMode,
                audioTrackOptions,
                textTrackOptions,
                trackMenuTab,
                selectedTrackIndex,
                playbackInfoVisible,
                trackMenuVisible,
            )
        },
        {
            commitSeekTarget(playbackControlTarget, overlayVisible, seekPositionMs)
        },
    )

    // Cancelled if player or item.id changes within 400 ms. In that case no start is reported for
    // the abandoned item.
    LaunchedEffect(player, item.id) {
        delay(400L)
        MediaServerPlayback.reportPlaybackStart(session, item, playSessionId, player.currentPosition.coerceAtLeast(0L))
    }

    LaunchedEffect(player) {
        while (true) {
            // currentPosition can be negative before preparation, so it is clamped to 0 here and
            // in every report.
            currentPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            val duration = player.duration
            // Until the media is prepared, ExoPlayer reports C.TIME_UNSET, which is negative. Only
            // a positive duration is stored, so the progress bar keeps the item's known duration
            // instead of dropping to zero.
            if (duration > 0L) {
                durationMs.longValue = duration
            }
            playing.value = player.isPlaying
            if (
                nextEpisode != null &&
                autoplayNextEnabled &&
                !nextEpisodeAutoPlayCancelled.value &&
                !nextTransitionRequested.value &&
                player.playbackState != Player.STATE_ENDED &&
                duration > 0L
            ) {
                // Counts down the last ten seconds before the next episode starts.
                val remainingMs = (duration - player.currentPosition).coerceAtLeast(0L)
                // Rounds the remaining time up to whole seconds, so 9001 ms shows 10 and 1 ms
                // shows 1. The coerceIn keeps the value in 1..10; anything outside 1..10000 ms
                // clears the countdown.
                nextEpisodeCountdownSeconds.value = if (remainingMs in 1L..10000L) {
                    ((remainingMs + 999L) / 1000L).toInt().coerceIn(1, 10)
                } else {
                    null
                }
            } else if (nextEpisodeCountdownSeconds.value != null) {
                nextEpisodeCountdownSeconds.value = null
            }
            delay(250L)
        }
    }

    // The first progress report is sent 10 s after start and then every 10 s. The paused flag is
    // simply !isPlaying, so buffering also reports as paused.
    LaunchedEffect(player, item.id) {
        delay(10000L)
        while (true) {
            MediaServerPlayback.reportPlaybackProgress(
                session,
                item,
                playSessionId,
                player.currentPosition.coerceAtLeast(0L),
                !player.isPlaying,
            )
            delay(10000L)
        }
    }

    // Keyed on the seek position, play state and both panels, so any change to these restarts the
    // 3 s hide timer. The overlay never auto-hides while paused or while a panel is open.
    LaunchedEffect(seekPositionMs.longValue, playing.value, trackMenuVisible.value, playbackInfoVisible.value) {
        if (playing.value && !trackMenuVisible.value && !playbackInfoVisible.value) {
            delay(3000L)
            overlayVisible.value = false
        }
    }

    BelvaLinStopPlaybackOnBackground {
        pausePlaybackOnStop(player, playing, overlayVisible, trackMenuVisible, playbackInfoVisible)
    }

    DisposableEffect(player) {
        bindPlaybackEffect(
            player,
            nextEpisode,
            autoplayNextEnabled,
            session,
            item,
            playSessionId,
            onFinished,
            pendingAction,
            nextEpisodeAutoPlayCancelled,
            nextTransitionRequested,
            onPlayNext,
            onPlaybackChanged,
            suppressOverlay,
            playbackSource,
            isPreparing,
            playMethod,
            playbackDecision,
            playing,
            overlayVisible,
            seekPositionMs,
            this,
        )
    }

    // requestFocus throws if the requester is not yet attached, so it waits for frames and ignores
    // a failure.
    LaunchedEffect(player, item.id) {
        awaitBelvaLinFocusFrames()
        runCatching { playerFocusRequester.requestFocus() }
    }

    // Back first closes an open track menu. Only a second back leaves the player. Clicks outside
    // cannot dismiss it.
    Dialog(
        onDismissRequest = {
            dismissTrackMenu(
                trackMenuVisible,
                overlayVisible,
                seekPositionMs,
                session,
                item,
                playSessionId,
                player,
                onBack,
                trackMenuRequested,
                onPlaybackChanged,
                suppressOverlay,
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        MediaServerPlayerDialogContent(
            requester = playerFocusRequester,
            audioOptions = audioTrackOptions,
            textOptions = textTrackOptions,
            trackOptions = trackOptions,
            player = player,
            session = session,
            item = item,
            playSessionId = playSessionId,
            seekIntervalMs = seekIntervalMs,
            previousEpisode = previousEpisode,
            transitionRequested = nextTransitionRequested,
            onPlaybackChanged = onPlaybackChanged,
            onPlayPrevious = onPlayPrevious,
            nextEpisode = nextEpisode,
            autoplayNextEnabled = autoplayNextEnabled,
            cancelled = nextEpisodeAutoPlayCancelled,
            onPlayNext = onPlayNext,
            onSeekPreview = selectKeyHandler,
            playbackControlTarget = playbackControlTarget,
            controlTargets = controlTargets,
            countdownSeconds = nextEpisodeCountdownSeconds,
            trackMenuVisible = trackMenuVisible,
            trackMenuTab = trackMenuTab,
            selectedTrackIndex = selectedTrackIndex,
            seekPositionMs = seekPositionMs,
            overlayVisible = overlayVisible,
            playing = playing,
            suppressOverlay = suppressOverlay,
            videoDisplayMode = videoDisplayMode,
            playbackInfoVisible = playbackInfoVisible,
            pendingAction = pendingAction,
            isPreparing = isPreparing,
            source = playbackSource,
            playMethod = playMethod,
            playbackDecision = playbackDecision,
            seekPreviewSource = seekPreviewSource,
            currentPositionMs = currentPositionMs,
            durationMs = durationMs,
        )
    }
}

@Composable
private fun MediaServerPlayerDialogContent(
    requester: FocusRequester,
    audioOptions: List<MediaServerPlayerTrackOption>,
    textOptions: List<MediaServerPlayerTrackOption>,
    trackOptions: List<MediaServerPlayerTrackOption>,
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    seekIntervalMs: Long,
    previousEpisode: MediaServerPlaybackItem?,
    transitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit,
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    cancelled: MutableState<Boolean>,
    onPlayNext: () -> Unit,
    onSeekPreview: (KeyEvent) -> Boolean,
    playbackControlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    controlTargets: List<BelvaLinPlaybackControlTarget>,
    countdownSeconds: MutableState<Int?>,
    trackMenuVisible: MutableState<Boolean>,
    trackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    seekPositionMs: MutableLongState,
    overlayVisible: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    suppressOverlay: MutableState<Boolean>,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    playbackInfoVisible: MutableState<Boolean>,
    pendingAction: MutableState<Any?>,
    isPreparing: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    playMethod: MutableState<String>,
    playbackDecision: MutableState<String>,
    seekPreviewSource: BelvaLinSeekPreviewSource?,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
) {
    val readableSeekPositionMs = readSeekPositionMs(seekPositionMs)
    val readableSeekDurationMs = durationMs.value
    val selectedSeekPreview = rememberBelvaLinSelectedSeekPreview(
        source = seekPreviewSource,
        targetMs = readableSeekPositionMs,
        playbackDurationMs = readableSeekDurationMs,
    )
    val mediaServerTrackMenuTab = currentTrackMenuTab(trackMenuTab)
    val mediaServerTrackMenuVisible = isTrackMenuVisible(trackMenuVisible)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requester)
            .onKeyEvent { event ->
                if (onSeekPreview(event)) return@onKeyEvent true
                // Episode keys act on KeyUp only. transitionRequested blocks a second trigger
                // while a switch is already under way.
                when {
                    event.type == KeyEventType.KeyUp &&
                        event.key == Key.DirectionUp &&
                        previousEpisode != null &&
                        !transitionRequested.value -> {
                        onPlaybackChanged()
                        onPlayPrevious()
                        true
                    }
                    event.type == KeyEventType.KeyUp &&
                        event.key == Key.MediaPrevious &&
                        previousEpisode != null &&
                        !transitionRequested.value -> {
                        onPlaybackChanged()
                        onPlayPrevious()
                        true
                    }
                    // DirectionDown only skips when autoplay is on and not cancelled. MediaNext
                    // skips whenever a next episode exists. Otherwise Down falls through and just
                    // hides the overlay.
                    event.type == KeyEventType.KeyUp &&
                        event.key == Key.DirectionDown &&
                        nextEpisode != null &&
                        autoplayNextEnabled &&
                        !cancelled.value &&
                        !transitionRequested.value -> {
                        onPlaybackChanged()
                        onPlayNext()
                        true
                    }
                    event.type == KeyEventType.KeyUp &&
                        event.key == Key.MediaNext &&
                        nextEpisode != null &&
                        !transitionRequested.value -> {
                        onPlaybackChanged()
                        onPlayNext()
                        true
                    }
                    event.isMediaServerTrackMenuKey(down = event.type == KeyEventType.KeyUp) -> true
                    // Both KeyDown and KeyUp are consumed so focus does not move elsewhere, but
                    // the target only changes on KeyUp.
                    event.isDirectionLeft -> {
                        if (event.type == KeyEventType.KeyUp) {
                            val index = controlTargets.indexOf(playbackControlTarget.value)
                            // Wraps left. SEEK is never in controlTargets, so from SEEK indexOf
                            // gives -1 and the target jumps to the last entry (INFO). From the
                            // first entry it also wraps to INFO.
                            val previousIndex = if (index <= 0) controlTargets.lastIndex else index - 1
                            playbackControlTarget.value = controlTargets[previousIndex]
                            setOverlayVisible(overlayVisible, true)
                        }
                        true
                    }
                    event.isDirectionRight -> {
                        if (event.type == KeyEventType.KeyUp) {
                            val index = controlTargets.indexOf(playbackControlTarget.value)
                            // Wraps right. From SEEK (index -1) or from the last entry the target
                            // goes to index 0, which is PREVIOUS_EPISODE when there is a previous
                            // episode and PLAY_PAUSE otherwise.
                            val nextIndex = if (index < 0 || index >= controlTargets.lastIndex) 0 else index + 1
                            playbackControlTarget.value = controlTargets[nextIndex]
                            setOverlayVisible(overlayVisible, true)
                        }
                        true
                    }
                    // Reached only when Up/Down had no episode action to take. It hides the
                    // overlay instead.
                    event.isDirectionUp || event.isDirectionDown -> {
                        if (event.type == KeyEventType.KeyUp) {
                            setOverlayVisible(overlayVisible, false)
                        }
                        true
                    }
                    else -> false
                }
            }
            .belvaLinTvSafeArea(horizontal = 0.dp, vertical = 0.dp),
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    // The built-in controller is off because this screen draws its own overlay.
                    // update reassigns the player, so a player rebuilt for a new url is attached
                    // to the same view.
                    useController = false
                }
            },
            update = { playerView ->
                playerView.player = player
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Nothing below the video is drawn while preparing, while the overlay is hidden or while
        // the track menu is open.
        if (isPreparing(isPreparing) || !overlayVisible.value || mediaServerTrackMenuVisible) {
            return@Box
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(320.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0f),
                            Color.Black.copy(alpha = 0.34f),
                            Color.Black.copy(alpha = 0.76f),
                        ),
                    ),
                ),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 132.dp, vertical = 38.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.name,
                    modifier = Modifier.fillMaxWidth(),
                    style = belvaLinPlayerTextStyle(size = 28.sp),
                    color = primaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (item.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = item.subtitle,
                        modifier = Modifier.fillMaxWidth(),
                        style = belvaLinPlayerTextStyle(size = 18.sp),
                        color = secondaryText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(8.dp))
                BelvaLinLiveTvControlButton(
                    text = BelvaLinVideoDisplayMode.FIT.label,
                    icon = Icons.Filled.Fullscreen,
                    isTarget = false,
                )
            }
            Row(
                modifier = Modifier.weight(1.4f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(
                    text = formatMediaServerPlayerTime(currentPositionMs.value),
                    style = belvaLinPlayerTextStyle(size = 17.sp),
                    color = secondaryText,
                )
                Box(modifier = Modifier.weight(1f)) {
                    LinearProgressIndicator(
                        progress = {
                            mediaServerPlaybackProgress(
                                currentMs = currentPositionMs.value,
                                durationMs = durationMs.value,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp),
                        color = accentBright,
                        trackColor = Color.White.copy(alpha = 0.24f),
                        drawStopIndicator = {},
                    )
                    // -1 means no seek target, and a zero duration gives no position to place the
                    // bubble. Both hide it. The bubble also shows while suppressOverlay is set,
                    // even when SEEK is not the target.
                    if (
                        readableSeekPositionMs >= 0L &&
                        readableSeekDurationMs > 0L &&
                        (playbackControlTarget.value == BelvaLinPlaybackControlTarget.SEEK || suppressOverlay.value)
                    ) {
                        BelvaLinSelectedSeekPreviewBubble(
                            source = seekPreviewSource,
                            selectedPreview = selectedSeekPreview,
                            targetMs = readableSeekPositionMs,
                            durationMs = readableSeekDurationMs,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .belvaLinSeekPreviewOffsetPx(
                                    selectedSeekPreviewOffsetPx(
                                        selectedPreview = selectedSeekPreview,
                                        targetMs = readableSeekPositionMs,
                                        durationMs = readableSeekDurationMs,
                                    ),
                                )
                                .padding(bottom = 10.dp),
                        )
                    }
                }
                Text(
                    text = formatMediaServerPlayerTime(durationMs.value),
                    style = belvaLinPlayerTextStyle(size = 17.sp),
                    color = secondaryText,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (previousEpisode != null) {
                    MediaServerPlayerControlButton(
                        text = "Previous",
                        icon = Icons.Filled.SkipPrevious,
                        target = BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE,
                        currentTarget = playbackControlTarget.value,
                        enabled = true,
                        onPlayPrevious = onPlayPrevious,
                    )
                }
                // A player in STATE_ENDED shows Play even if the polled playing flag is still
                // true.
                MediaServerPlayerControlButton(
                    text = if (playing.value && player.playbackState != Player.STATE_ENDED) "Pause" else "Play",
                    icon = if (playing.value && player.playbackState != Player.STATE_ENDED) {
                        Icons.Filled.Pause
                    } else {
                        Icons.Filled.PlayArrow
                    },
                    target = BelvaLinPlaybackControlTarget.PLAY_PAUSE,
                    currentTarget = playbackControlTarget.value,
                    enabled = true,
                    onPlayPrevious = onPlayPrevious,
                )
                if (nextEpisode != null) {
                    MediaServerPlayerControlButton(
                        text = "Skip",
                        icon = Icons.Filled.SkipNext,
                        target = BelvaLinPlaybackControlTarget.NEXT_EPISODE,
                        currentTarget = playbackControlTarget.value,
                        enabled = true,
                        onPlayPrevious = onPlayPrevious,
                    )
                }
                MediaServerPlayerControlButton(
                    text = videoDisplayMode.value.label,
                    icon = Icons.Filled.Fullscreen,
                    target = BelvaLinPlaybackControlTarget.VIDEO,
                    currentTarget = playbackControlTarget.value,
                    enabled = true,
                    onPlayPrevious = onPlayPrevious,
                )
                MediaServerPlayerControlButton(
                    text = "Tracks",
                    icon = Icons.Filled.Tune,
                    target = BelvaLinPlaybackControlTarget.TRACKS,
                    currentTarget = playbackControlTarget.value,
                    enabled = true,
                    onPlayPrevious = onPlayPrevious,
                )
                MediaServerPlayerControlButton(
                    text = "Info",
                    icon = Icons.Filled.Info,
                    target = BelvaLinPlaybackControlTarget.INFO,
                    currentTarget = playbackControlTarget.value,
                    enabled = true,
                    onPlayPrevious = onPlayPrevious,
                )
            }
        }
        if (isPlaybackInfoVisible(playbackInfoVisible)) {
            MediaServerPlaybackInfoPanel(
                item = item,
                player = player,
                playMethod = playMethod.value,
                playbackDecision = playbackDecision.value,
                controlMappingLines = source.csiOverride.toCsiMappingLines(),
                onDismiss = {
                    playbackInfoVisible.value = false
                    setOverlayVisible(overlayVisible, false)
                },
                onBack = {
                    playbackInfoVisible.value = false
                    setOverlayVisible(overlayVisible, true)
                    playbackControlTarget.value = BelvaLinPlaybackControlTarget.INFO
                },
            )
        }
    }

    // Runs after composition. If TRACKS is the target but the current tab's list is empty, focus
    // falls back to SEEK. The list follows trackMenuTab, so on the AUDIO tab only audio options
    // count.
    SideEffect {
        if (playbackControlTarget.value == BelvaLinPlaybackControlTarget.TRACKS && trackOptions.isEmpty()) {
            playbackControlTarget.value = BelvaLinPlaybackControlTarget.SEEK
        }
    }
}

private fun applyTrackSelection(
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    countdownSeconds: MutableState<Int?>,
    cancelled: MutableState<Boolean>,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayNext: () -> Unit,
    transitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    suppressOverlay: MutableState<Boolean>,
    pendingAction: MutableState<Any?>,
    isPreparing: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    playMethod: MutableState<String>,
    playbackDecision: MutableState<String>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    seekPositionMs: MutableLongState,
    playbackControlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    previousEpisode: MediaServerPlaybackItem?,
    onPlayPrevious: () -> Unit,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    audioOptions: List<MediaServerPlayerTrackOption>,
    textOptions: List<MediaServerPlayerTrackOption>,
    trackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    playbackInfoVisible: MutableState<Boolean>,
    trackMenuVisible: MutableState<Boolean>,
) {
    // Acts on whichever control currently has focus when select is pressed.
    when (playbackControlTarget.value) {
        BelvaLinPlaybackControlTarget.SEEK -> {
            commitSeekTarget(playbackControlTarget, overlayVisible, seekPositionMs)
        }
        BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE -> {
            if (previousEpisode != null && !transitionRequested.value) {
                onPlaybackChanged()
                onPlayPrevious()
            }
        }
        BelvaLinPlaybackControlTarget.PLAY_PAUSE -> {
            // After the end, Play restarts from 0. Calling play() alone would leave the player in
            // STATE_ENDED.
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0L)
                player.play()
            } else if (player.isPlaying) {
                player.pause()
            } else {
                player.play()
            }
            setOverlayVisible(overlayVisible, true)
        }
        BelvaLinPlaybackControlTarget.NEXT_EPISODE -> {
            if (nextEpisode != null) {
                // When autoplay is off, cancelled or already in progress, selecting Skip cancels
                // autoplay and clears the countdown instead of switching episodes.
                if (autoplayNextEnabled && !isNextEpisodeAutoPlayCancelled(cancelled) && !transitionRequested.value) {
                    onPlaybackChanged()
                    onPlayNext()
                } else {
                    cancelled.value = true
                    setCountdownSeconds(countdownSeconds, null)
                    setOverlayVisible(overlayVisible, true)
                }
            }
        }
        BelvaLinPlaybackControlTarget.VIDEO -> {
            videoDisplayMode.value = videoDisplayMode.value.next()
            onPlaybackChanged()
            // A display mode change also triggers an immediate progress report with the current
            // position.
            MediaServerPlayback.reportPlaybackProgress(session, item, playSessionId, player.currentPosition.coerceAtLeast(0L), !player.isPlaying)
        }
        BelvaLinPlaybackControlTarget.TRACKS -> {
            // The menu always opens on the AUDIO tab at index 0. It needs at least one audio or
            // text option to open at all.
            if (audioOptions.isNotEmpty() || textOptions.isNotEmpty()) {
                trackMenuTab.value = MediaServerPlayerTrackMenuTab.AUDIO
                selectedTrackIndex.value = 0
                suppressOverlay.value = true
                trackMenuVisible.value = true
                setOverlayVisible(overlayVisible, false)
            }
        }
        BelvaLinPlaybackControlTarget.INFO -> {
            suppressOverlay.value = true
            playbackInfoVisible.value = true
            setOverlayVisible(overlayVisible, false)
        }
    }
}

/**
 * Returns focus to the seek bar and shows the overlay. -1 marks that no seek target is pending.
 */
private fun commitSeekTarget(
    playbackControlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    overlayVisible: MutableState<Boolean>,
    seekPositionMs: MutableLongState,
) {
    playbackControlTarget.value = BelvaLinPlaybackControlTarget.SEEK
    setOverlayVisible(overlayVisible, true)
    seekPositionMs.longValue = -1L
}

private fun pausePlaybackOnStop(
    player: ExoPlayer,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    trackMenuVisible: MutableState<Boolean>,
    playbackInfoVisible: MutableState<Boolean>,
) {
    // Skipped once playback has ended, so the end-of-item state is left as it is. Otherwise it
    // pauses, shows the overlay and closes both panels.
    if (player.playbackState != Player.STATE_ENDED) {
        player.pause()
        playing.value = false
        setOverlayVisible(overlayVisible, true)
        trackMenuVisible.value = false
        playbackInfoVisible.value = false
    }
}

private fun bindPlaybackEffect(
    player: ExoPlayer,
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    onFinished: () -> Unit,
    pendingAction: MutableState<Any?>,
    cancelled: MutableState<Boolean>,
    transitionRequested: MutableState<Boolean>,
    onPlayNext: () -> Unit,
    onPlaybackChanged: () -> Unit,
    suppressOverlay: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    isPreparing: MutableState<Boolean>,
    playMethod: MutableState<String>,
    playbackDecision: MutableState<String>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    seekPositionMs: MutableLongState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlayingNow: Boolean) {
            playing.value = isPlayingNow
            // Starting playback keeps the overlay only while a seek target (>= 0) is pending.
            // Pausing always shows it.
            setOverlayVisible(overlayVisible, if (isPlayingNow) seekPositionMs.longValue >= 0L else true)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only seek discontinuities are handled. The new position becomes the seek target,
            // which keeps the overlay and preview bubble up, and progress is reported immediately
            // with that position.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                playing.value = player.isPlaying
                setOverlayVisible(overlayVisible, true)
                seekPositionMs.longValue = newPosition.positionMs
                onPlaybackChanged()
                MediaServerPlayback.reportPlaybackProgress(session, item, playSessionId, newPosition.positionMs.coerceAtLeast(0L), !player.isPlaying)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                setOverlayVisible(overlayVisible, true)
                // Counts how many times playback has ended. Any non-Int value counts as 0.
                pendingAction.value = (pendingAction.value as? Int ?: 0) + 1
                // At the end, either the next episode starts or onFinished runs. onPlaybackChanged
                // is called first in both cases. A cancelled autoplay or an already requested
                // transition falls through to onFinished.
                val shouldAutoPlayNext = nextEpisode != null &&
                    autoplayNextEnabled &&
                    !isNextEpisodeAutoPlayCancelled(cancelled) &&
                    !isNextTransitionRequested(transitionRequested)
                if (shouldAutoPlayNext) {
                    onPlaybackChanged()
                    onPlayNext()
                } else {
                    onPlaybackChanged()
                    onFinished()
                }
            }
        }

    }
    // Added once per player and removed on dispose, so a rebuilt player never carries the previous
    // listener.
    player.addListener(listener)
    // The stopped report reads currentPosition, so it must run before release(). This runs
    // whenever the player changes (new url) as well as when the screen leaves composition.
    return scope.onDispose {
        MediaServerPlayback.reportPlaybackStopped(session, item, playSessionId, player.currentPosition.coerceAtLeast(0L))
        player.removeListener(listener)
        player.release()
    }
}

private fun dismissTrackMenu(
    trackMenuVisible: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    seekPositionMs: MutableLongState,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onBack: () -> Unit,
    trackMenuRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    suppressOverlay: MutableState<Boolean>,
) {
    // The first stage only closes the menu and clears the seek target, with no report and no
    // navigation.
    if (trackMenuVisible.value) {
        trackMenuVisible.value = false
        setOverlayVisible(overlayVisible, true)
        seekPositionMs.longValue = -1L
        return
    }
    // Leaving the player reports the current position before onBack.
    onPlaybackChanged()
    MediaServerPlayback.reportPlaybackProgress(session, item, playSessionId, player.currentPosition.coerceAtLeast(0L), !player.isPlaying)
    onBack()
}

/**
 * supported mirrors the player's support check for that track. Unsupported tracks stay in the list
 * and are marked in the label.
 */
private data class MediaServerPlayerTrackOption(
    val index: Int,
    val label: String,
    val supported: Boolean,
)

/**
 * Lists tracks of one type across all groups. index is the option's position in the list, so with
 * includeOff "Off" is 0 and tracks start at 1. Example labels are "ENG - aac · 2ch" or "Track 1.2
 * - Unsupported".
 */
private fun buildMediaServerPlayerTrackOptions(
    tracks: Tracks,
    type: Int,
    includeOff: Boolean,
): List<MediaServerPlayerTrackOption> {
    val groups = tracks.groups.filter { it.type == type }
    val options = mutableListOf<MediaServerPlayerTrackOption>()
    if (includeOff) {
        options += MediaServerPlayerTrackOption(
            index = options.size,
            label = "Off",
            supported = true,
        )
    }
    groups.forEachIndexed { groupIndex, group ->
        for (trackIndex in 0 until group.length) {
            val format = group.getTrackFormat(trackIndex)
            // The stream's label wins over its language. Blank values are skipped, and the
            // fallback numbers the group and track from 1.
            val sourceLabel = sequenceOf(format.label, format.language?.uppercase())
                .mapNotNull { value -> value?.trim()?.takeIf { it.isNotBlank() } }
                .firstOrNull()
                ?: "Track ${groupIndex + 1}.${trackIndex + 1}"
            val details = buildList {
                format.codecs?.takeIf { it.isNotBlank() }?.let { add(it) }
                // Channel count is shown for audio only, and resolution for video only.
                // Format.NO_VALUE fields are left out.
                format.channelCount
                    .takeIf { type == C.TRACK_TYPE_AUDIO && it != Format.NO_VALUE }
                    ?.let { add("${it}ch") }
                format.width
                    .takeIf { type == C.TRACK_TYPE_VIDEO && it != Format.NO_VALUE && format.height != Format.NO_VALUE }
                    ?.let { width -> add("${width}x${format.height}") }
                if (!group.isTrackSupported(trackIndex)) {
                    add("Unsupported")
                }
            }
            // Empty details are filtered out, so a track with no details shows just its name
            // without a trailing " - ".
            val label = listOf(sourceLabel, details.joinToString(" · "))
                .filter { it.isNotBlank() }
                .joinToString(" - ")
            options += MediaServerPlayerTrackOption(
                index = options.size,
                label = label,
                supported = group.isTrackSupported(trackIndex),
            )
        }
    }
    return options
}

/**
 * Every url is declared Matroska, so DefaultMediaSourceFactory builds a progressive source and
 * does not guess the type from the url.
 */
internal fun mediaServerMediaItem(url: String): MediaItem {
    return MediaItem.Builder()
        .setUri(url)
        .setMimeType(MimeTypes.APPLICATION_MATROSKA)
        .build()
}
