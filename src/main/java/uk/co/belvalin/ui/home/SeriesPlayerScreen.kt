package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.buildXtreamEpisodeStreamUrl

/**
 * Full-screen player for one episode. Progress is saved to the series playback store, which marks
 * the episode watched past 95%; when the episode ends and autoplay is on, [onPlayNext] is called
 * with [nextEpisode].
 */
@Composable
fun SeriesPlayerScreen(
    session: XtreamSession,
    series: XtreamSeries,
    episode: XtreamEpisode,
    nextEpisode: XtreamEpisode?,
    startPositionMs: Long,
    onProgressChanged: () -> Unit,
    onPlayNext: (XtreamEpisode) -> Unit,
    onBack: () -> Unit,
    backLabel: String,
) {
    BelvaLinFocusRegion(
        "series-player",
        true,
        false,
    ) {
        // Back is left to the BackHandlers, so leaving always saves the position first.
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            SeriesPlayerContent(
                session = session,
                series = series,
                episode = episode,
                nextEpisode = nextEpisode,
                startPositionMs = startPositionMs,
                onProgressChanged = onProgressChanged,
                onPlayNext = onPlayNext,
                onBack = onBack,
                backLabel = backLabel,
            )
        }
    }
}

@Composable
private fun SeriesPlayerContent(
    session: XtreamSession,
    series: XtreamSeries,
    episode: XtreamEpisode,
    nextEpisode: XtreamEpisode?,
    startPositionMs: Long,
    onProgressChanged: () -> Unit,
    onPlayNext: (XtreamEpisode) -> Unit,
    onBack: () -> Unit,
    backLabel: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playbackStore = remember { BelvaLinSeriesPlaybackStore(context.applicationContext) }
    val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
    val seekIncrement = remember(episode.id) { settingsStore.loadSeekIntervalMs() }
    // The setting is read when the episode ends, so a change made meanwhile still applies.
    val currentNextEpisode by rememberUpdatedState(nextEpisode)
    val playerFocusRequester = remember { FocusRequester() }
    val streamUrl = remember(session, episode) {
        buildXtreamEpisodeStreamUrl(session, episode)
    }
    var playbackState by remember(episode.id) { mutableIntStateOf(Player.STATE_BUFFERING) }
    var errorMessage by remember(episode.id) {
        mutableStateOf(if (streamUrl == null) "The episode stream URL could not be created." else null)
    }
    var positionMs by remember(episode.id) { mutableLongStateOf(startPositionMs.coerceAtLeast(0L)) }
    var durationMs by remember(episode.id) { mutableLongStateOf(0L) }
    var isPlaying by remember { mutableStateOf(true) }
    var controlsVisible by remember { mutableStateOf(true) }
    var activityNonce by remember { mutableIntStateOf(0) }
    var selectedControl by remember(episode.id) {
        mutableStateOf(BelvaLinPlaybackControlTarget.SEEK)
    }
    var videoDisplayMode by remember { mutableStateOf(BelvaLinVideoDisplayMode.FIT) }
    var infoVisible by remember(episode.id) { mutableStateOf(false) }
    var trackMenuVisible by remember { mutableStateOf(false) }
    var trackMenuTab by remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    var trackMenuFocusedIndex by remember { mutableIntStateOf(0) }
    var tracksVersion by remember { mutableIntStateOf(0) }

    val mediaSourceFactory = remember {
        DefaultMediaSourceFactory(
            DefaultHttpDataSource.Factory()
                .setUserAgent("BelvaLin/1.5 AndroidTV")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000),
        )
    }
    val renderersFactory = remember { BelvaLinRenderersFactory(context) }
    // A new player is built for each episode; the DisposableEffect keyed on it releases the old one.
    val player = remember(streamUrl, episode.id) {
        ExoPlayer
            .Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                configureBelvaLinAudioHandling(this)
                applyBelvaLinTrackPreferences(this, settingsStore)
                if (streamUrl != null) {
                    setMediaItem(MediaItem.fromUri(streamUrl))
                    // Seeking before prepare() starts loading at the resume point.
                    if (startPositionMs > 0L) {
                        seekTo(startPositionMs)
                    }
                    playWhenReady = true
                    prepare()
                }
            }
    }

    fun currentDurationMs(): Long = player.duration.takeIf { it > 0L } ?: 0L

    fun showControls() {
        activityNonce += 1
    }

    // The store keeps no position under 10 s and marks the episode watched past 95%.
    fun saveProgress(position: Long, duration: Long = currentDurationMs()) {
        scope.launch {
            playbackStore.saveEpisodeProgress(
                session = session,
                series = series,
                episode = episode,
                positionMs = position,
                durationMs = duration,
            )
            onProgressChanged()
        }
    }

    fun saveAndClose() {
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = currentDurationMs()
        scope.launch {
            playbackStore.saveEpisodeProgress(
                session = session,
                series = series,
                episode = episode,
                positionMs = position,
                durationMs = duration,
            )
            onProgressChanged()
            onBack()
        }
    }

    fun playNext(next: XtreamEpisode) {
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = currentDurationMs()
        scope.launch {
            playbackStore.saveEpisodeProgress(
                session = session,
                series = series,
                episode = episode,
                positionMs = position,
                durationMs = duration,
            )
            onProgressChanged()
            onPlayNext(next)
        }
    }

    fun togglePlayback() {
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0L)
            player.play()
        } else if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
        showControls()
    }

    fun retryPlayback() {
        if (streamUrl != null && player.mediaItemCount > 0) {
            errorMessage = null
            player.prepare()
            player.play()
            showControls()
        }
    }

    fun seekBy(deltaMs: Long) {
        val currentPosition = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration
        val targetPosition = if (duration > 0L) {
            (currentPosition + deltaMs).coerceIn(0L, duration)
        } else {
            (currentPosition + deltaMs).coerceAtLeast(0L)
        }
        player.seekTo(targetPosition)
        positionMs = targetPosition
        showControls()
    }

    fun openTrackMenu(
        audioTracks: List<MediaServerPlayerTrackOption>,
        subtitleTracks: List<MediaServerPlayerTrackOption>,
    ) {
        trackMenuTab = if (audioTracks.isNotEmpty()) {
            MediaServerPlayerTrackMenuTab.AUDIO
        } else {
            MediaServerPlayerTrackMenuTab.SUBTITLES
        }
        trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(
            if (trackMenuTab == MediaServerPlayerTrackMenuTab.AUDIO) audioTracks else subtitleTracks,
        )
        infoVisible = false
        trackMenuVisible = true
        controlsVisible = true
    }

    BelvaLinStopPlaybackOnBackground {
        player.pause()
        controlsVisible = true
        trackMenuVisible = false
        infoVisible = false
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playbackState = state
                if (state == Player.STATE_ENDED) {
                    // The finished episode is saved at its end, then the next one follows when
                    // autoplay is on; otherwise the controls stay up on the ended episode.
                    val next = currentNextEpisode
                    if (next != null && settingsStore.loadAutoplayNextEpisode()) {
                        playNext(next)
                    } else {
                        saveProgress(currentDurationMs())
                        controlsVisible = true
                    }
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                tracksVersion += 1
            }

            override fun onIsPlayingChanged(playingValue: Boolean) {
                isPlaying = playingValue
                if (playingValue) {
                    controlsVisible = true
                } else if (player.playbackState != Player.STATE_ENDED) {
                    saveProgress(player.currentPosition.coerceAtLeast(0L))
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                saveProgress(newPosition.positionMs)
            }

            override fun onPlayerError(error: PlaybackException) {
                var cause: Throwable? = error
                while (cause != null && cause !is HttpDataSource.InvalidResponseCodeException) cause = cause.cause
                errorMessage = (cause as? HttpDataSource.InvalidResponseCodeException)
                    ?.let { "HTTP ${it.responseCode} while requesting this episode." }
                    ?: error.localizedMessage
                    ?: error.errorCodeName
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            durationMs = currentDurationMs()
            delay(500)
        }
    }

    // Progress is also saved every 10 s while the episode plays.
    LaunchedEffect(player) {
        while (true) {
            delay(10000L)
            if (player.isPlaying) {
                playbackStore.saveEpisodeProgress(
                    session = session,
                    series = series,
                    episode = episode,
                    positionMs = player.currentPosition.coerceAtLeast(0L),
                    durationMs = currentDurationMs(),
                )
            }
        }
    }

    BackHandler(enabled = trackMenuVisible) {
        trackMenuVisible = false
        showControls()
    }

    BackHandler(enabled = !trackMenuVisible) {
        saveAndClose()
    }

    LaunchedEffect(Unit) {
        awaitBelvaLinFocusFrames()
        runCatching { playerFocusRequester.requestFocus() }
    }

    val audioTrackOptions = remember(tracksVersion, player) {
        buildMediaServerPlayerTrackOptions(player.currentTracks, C.TRACK_TYPE_AUDIO, false)
    }
    val subtitleTrackOptions = remember(tracksVersion, player) {
        buildMediaServerPlayerTrackOptions(player.currentTracks, C.TRACK_TYPE_TEXT, true)
    }
    val focusedTrackOptions = if (trackMenuTab == MediaServerPlayerTrackMenuTab.AUDIO) {
        audioTrackOptions
    } else {
        subtitleTrackOptions
    }

    LaunchedEffect(activityNonce, isPlaying, trackMenuVisible, infoVisible) {
        controlsVisible = true
        if (isPlaying && !trackMenuVisible && !infoVisible) {
            delay(4000L)
            controlsVisible = false
        }
    }

    // The row of buttons as BelvaLinPlaybackControls lays it out; the next episode button only
    // shows when there is one.
    val buttonTargets = listOfNotNull(
        BelvaLinPlaybackControlTarget.PLAY_PAUSE,
        BelvaLinPlaybackControlTarget.NEXT_EPISODE.takeIf { nextEpisode != null },
        BelvaLinPlaybackControlTarget.VIDEO,
        BelvaLinPlaybackControlTarget.TRACKS,
        BelvaLinPlaybackControlTarget.INFO,
    )

    fun handleSelectedControl() {
        if (errorMessage != null) {
            retryPlayback()
            return
        }
        if (!controlsVisible) {
            togglePlayback()
            return
        }
        when (selectedControl) {
            BelvaLinPlaybackControlTarget.SEEK,
            BelvaLinPlaybackControlTarget.PLAY_PAUSE,
            BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE -> togglePlayback()
            BelvaLinPlaybackControlTarget.NEXT_EPISODE -> nextEpisode?.let(::playNext)
            BelvaLinPlaybackControlTarget.VIDEO -> {
                videoDisplayMode = videoDisplayMode.next()
                showControls()
            }
            BelvaLinPlaybackControlTarget.TRACKS -> openTrackMenu(audioTrackOptions, subtitleTrackOptions)
            BelvaLinPlaybackControlTarget.INFO -> {
                infoVisible = !infoVisible
                trackMenuVisible = false
                showControls()
            }
        }
    }

    val handleSelectKey = rememberTvSelectKeyHandler(
        onClick = { handleSelectedControl() },
        onLongClick = {
            selectedControl = BelvaLinPlaybackControlTarget.SEEK
            showControls()
        },
    )

    fun handlePlayerKey(event: KeyEvent): Boolean {
        if (trackMenuVisible) {
            return when {
                event.key == Key.Back -> false
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft -> {
                    trackMenuTab = MediaServerPlayerTrackMenuTab.AUDIO
                    trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(audioTrackOptions)
                    true
                }
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> {
                    trackMenuTab = MediaServerPlayerTrackMenuTab.SUBTITLES
                    trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(subtitleTrackOptions)
                    true
                }
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                    if (trackMenuFocusedIndex > 0) trackMenuFocusedIndex -= 1
                    true
                }
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                    if (focusedTrackOptions.isNotEmpty()) {
                        trackMenuFocusedIndex = (trackMenuFocusedIndex + 1).coerceAtMost(focusedTrackOptions.lastIndex)
                    }
                    true
                }
                event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                    focusedTrackOptions.getOrNull(trackMenuFocusedIndex)?.let { option ->
                        applyMediaServerPlayerTrackOption(player, option)
                    }
                    trackMenuVisible = false
                    showControls()
                    true
                }
                else -> true
            }
        }

        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.MediaPlayPause -> {
                    togglePlayback()
                    return true
                }
                Key.MediaPlay -> {
                    player.play()
                    showControls()
                    return true
                }
                Key.MediaPause -> {
                    player.pause()
                    showControls()
                    return true
                }
                Key.MediaRewind -> {
                    seekBy(-seekIncrement)
                    return true
                }
                Key.MediaFastForward -> {
                    seekBy(seekIncrement)
                    return true
                }
                Key.MediaNext -> {
                    nextEpisode?.let(::playNext)
                    return true
                }
                Key.Menu -> {
                    showControls()
                    return true
                }
            }
        }

        if (handleSelectKey(event)) {
            return true
        }

        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        return when (event.key) {
            Key.DirectionLeft, Key.DirectionRight -> {
                val step = if (event.key == Key.DirectionLeft) -1 else 1
                // Left and right move along the buttons while one is targeted, otherwise they seek.
                if (controlsVisible && selectedControl != BelvaLinPlaybackControlTarget.SEEK) {
                    val index = buttonTargets.indexOf(selectedControl).coerceAtLeast(0)
                    selectedControl = buttonTargets[(index + step).coerceIn(0, buttonTargets.lastIndex)]
                    showControls()
                    return true
                }
                selectedControl = BelvaLinPlaybackControlTarget.SEEK
                seekBy(step * seekIncrement)
                true
            }
            Key.DirectionUp -> {
                selectedControl = BelvaLinPlaybackControlTarget.SEEK
                showControls()
                true
            }
            Key.DirectionDown -> {
                if (controlsVisible) {
                    if (selectedControl == BelvaLinPlaybackControlTarget.SEEK) {
                        selectedControl = BelvaLinPlaybackControlTarget.PLAY_PAUSE
                    }
                } else {
                    selectedControl = BelvaLinPlaybackControlTarget.SEEK
                }
                showControls()
                true
            }
            else -> false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .onPreviewKeyEvent(::handlePlayerKey)
            .focusable(),
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    resizeMode = videoDisplayMode.resizeMode
                    keepScreenOn = true
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
            },
            update = { view ->
                view.player = player
                view.resizeMode = videoDisplayMode.resizeMode
            },
            modifier = Modifier.fillMaxSize(),
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !trackMenuVisible && !infoVisible && errorMessage == null) {
                    if (controlsVisible) {
                        controlsVisible = false
                    } else {
                        selectedControl = BelvaLinPlaybackControlTarget.SEEK
                        showControls()
                    }
                },
        )

        if (playbackState == Player.STATE_BUFFERING && errorMessage == null) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(34.dp),
                color = BelvaLinThemedColor(0xFF73A9F3),
                strokeWidth = 2.dp,
            )
        }

        errorMessage?.let { message ->
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BelvaLinThemedColor(0xE61A0E11))
                    .border(1.dp, BelvaLinThemedColor(0xFF613039), RoundedCornerShape(10.dp))
                    .clickable { retryPlayback() }
                    .padding(horizontal = 24.dp, vertical = 18.dp),
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = "Unable to play episode",
                        color = BelvaLinThemedColor(0xFFF0A0A7),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = message,
                        color = BelvaLinThemedColor(0xFF9DA7B5),
                        fontSize = 10.sp,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "OK  Retry     $backLabel",
                        color = BelvaLinThemedColor(0xFF7F8997),
                        fontSize = 9.sp,
                    )
                }
            }
        }

        if (infoVisible) {
            BelvaLinPlaybackInfoOverlay(
                player = player,
                sourceLabel = "IPTV Series",
                videoDisplayMode = videoDisplayMode,
                onClose = {
                    infoVisible = false
                    showControls()
                },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 36.dp),
            )
        }

        if (trackMenuVisible) {
            MediaServerTrackMenu(
                modifier = Modifier.align(Alignment.Center),
                selectedTab = trackMenuTab,
                audioOptions = audioTrackOptions,
                subtitleOptions = subtitleTrackOptions,
                focusedIndex = trackMenuFocusedIndex,
                onTabSelected = { tab ->
                    trackMenuTab = tab
                    trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(
                        if (tab == MediaServerPlayerTrackMenuTab.AUDIO) audioTrackOptions else subtitleTrackOptions,
                    )
                    showControls()
                },
                onOptionSelected = { index, option ->
                    trackMenuFocusedIndex = index
                    applyMediaServerPlayerTrackOption(player, option)
                    trackMenuVisible = false
                    showControls()
                },
            )
        }

        if (controlsVisible) {
            BelvaLinOnDemandPlaybackOverlay(
                title = episode.title,
                isPlaying = isPlaying,
                modifier = Modifier.align(Alignment.BottomStart),
                metadata = "${series.name}  ·  S${episode.seasonNumber} E${episode.episodeNumber}",
                upNext = nextEpisode?.let { "Up next: S${it.seasonNumber} E${it.episodeNumber}  ${it.title}" },
            ) {
                BelvaLinPlaybackControls(
                    positionMs = positionMs,
                    durationMs = durationMs,
                    isPlaying = isPlaying,
                    seekIntervalMs = seekIncrement,
                    videoDisplayMode = videoDisplayMode,
                    selectedTarget = selectedControl,
                    backLabel = backLabel,
                    formatTime = ::formatEpisodeResumeTime,
                    onSeekTo = { targetPosition ->
                        selectedControl = BelvaLinPlaybackControlTarget.SEEK
                        player.seekTo(targetPosition.coerceAtLeast(0L))
                        positionMs = targetPosition.coerceAtLeast(0L)
                        showControls()
                    },
                    hasNextEpisode = nextEpisode != null,
                    onNextEpisode = { nextEpisode?.let(::playNext) },
                    onPlayPause = {
                        selectedControl = BelvaLinPlaybackControlTarget.PLAY_PAUSE
                        togglePlayback()
                    },
                    onVideoMode = {
                        selectedControl = BelvaLinPlaybackControlTarget.VIDEO
                        videoDisplayMode = videoDisplayMode.next()
                        showControls()
                    },
                    onTracks = {
                        selectedControl = BelvaLinPlaybackControlTarget.TRACKS
                        openTrackMenu(audioTrackOptions, subtitleTrackOptions)
                    },
                    onInfo = {
                        selectedControl = BelvaLinPlaybackControlTarget.INFO
                        infoVisible = !infoVisible
                        trackMenuVisible = false
                        showControls()
                    },
                )
            }
        }
    }
}
