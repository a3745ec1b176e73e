/*
 * Plays one IPTV on-demand title full screen with Media3 ExoPlayer inside a non-dismissable
 * dialog, driven by TV remote keys and touch. MoviePlayerScreen turns a movie into a stream URL
 * and a progress callback, then hands both to OnDemandPlayerContent. OnDemandPlayerContent owns
 * the player for the current title. It mirrors the player's listener events, a 500 ms polling loop
 * and a 10 s save loop into Compose state, which the controls overlay, track menu, info panel and
 * error panel read. Progress writes run on the composition's coroutine scope. When the player is
 * left, the write finishes before the close callback runs.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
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
import uk.co.belvalin.data.iptv.BelvaLinPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.buildXtreamMovieStreamUrl

/**
 * Entry point for movie playback: it only wraps the movie content in the shared player dialog
 * under the "movie-player" focus region key.
 */
@Composable
fun MoviePlayerScreen(
    session: XtreamSession,
    movie: XtreamMovie,
    startPositionMs: Long,
    onProgressChanged: () -> Unit,
    onBack: () -> Unit,
) {
    OnDemandPlayerDialog("movie-player") {
        MoviePlayerContent(
            session = session,
            movie = movie,
            startPositionMs = startPositionMs,
            onProgressChanged = onProgressChanged,
            onBack = onBack,
        )
    }
}

/** The full-screen window of the movie and the series players, in its own focus region. */
@Composable
internal fun OnDemandPlayerDialog(
    focusRegionKey: String,
    content: @Composable () -> Unit,
) {
    BelvaLinFocusRegion(
        focusRegionKey,
        true,
        false,
    ) {
        // The dismiss callback is empty and back press and outside clicks are switched off, so the
        // dialog never closes on its own. Leaving goes through the content's BackHandler, which
        // saves progress before calling onBack.
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
            content = content,
        )
    }
}

/**
 * Adapts a movie to the generic player. It supplies the stream URL, the movie name as title, and a
 * storeProgress that writes both the resume position and the watched flag.
 */
@Composable
private fun MoviePlayerContent(
    session: XtreamSession,
    movie: XtreamMovie,
    startPositionMs: Long,
    onProgressChanged: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Both stores are built from the application context and remembered, so recompositions reuse
    // one instance of each.
    val playbackStore = remember { BelvaLinPlaybackStore(context.applicationContext) }
    val watchedStore = remember { BelvaLinWatchedStore(context.applicationContext) }
    // The URL is rebuilt only when the session or the movie changes. If it comes out null, the
    // generic player shows its URL error instead of loading media.
    val streamUrl = remember(session, movie) {
        buildXtreamMovieStreamUrl(session, movie)
    }
    OnDemandPlayerContent(
        titleId = movie.id,
        streamUrl = streamUrl,
        title = movie.name,
        startPositionMs = startPositionMs,
        backLabel = "Back  Browse",
        storeProgress = { position, duration ->
            playbackStore.saveMovieProgress(
                session = session,
                movie = movie,
                positionMs = position,
                durationMs = duration,
            )
            // The watched flag is only touched from 10 s onward. A movie counts as watched at 95%
            // or more. For example, 5 700 000 ms of 6 000 000 ms gives 0.95 and marks it watched.
            // With an unknown duration it is never marked. The flag is written on every save, so
            // seeking back below 95% clears it again.
            if (position >= 10000L) {
                val isCompleted = duration > 0L &&
                    position.toDouble() / duration.toDouble() >= 0.95
                watchedStore.setMovieWatched(
                    session = session,
                    movieId = movie.id,
                    watched = isCompleted,
                )
            }
        },
        onProgressChanged = onProgressChanged,
        onBack = onBack,
    )
}

/**
 * The player of one on-demand title, a movie or a series episode; what differs between them comes
 * in as parameters. [storeProgress] writes a position and duration to the title's store. An episode
 * ([isEpisode]) is saved at its end and then, with autoplay on, left for the next one through
 * [onPlayNext] (null when there is no next episode), which also serves the next episode button and
 * key.
 */
@Composable
internal fun OnDemandPlayerContent(
    titleId: String,
    streamUrl: String?,
    title: String,
    startPositionMs: Long,
    backLabel: String,
    storeProgress: suspend (positionMs: Long, durationMs: Long) -> Unit,
    onProgressChanged: () -> Unit,
    onBack: () -> Unit,
    isEpisode: Boolean = false,
    metadata: String? = null,
    upNext: String? = null,
    onPlayNext: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The settings store is read for the seek interval, the autoplay flag and the track
    // preferences applied to each new player.
    val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
    // The error messages name what is playing.
    val titleKind = if (isEpisode) "episode" else "movie"
    // The seek interval is re-read per title, so a settings change applies to the next movie or
    // episode opened.
    val seekIncrement = remember(titleId) { settingsStore.loadSeekIntervalMs() }
    // The player's listener outlives this composition, so at an episode's end it reads the next
    // episode as it is then.
    val currentOnPlayNext by rememberUpdatedState(onPlayNext)
    // Focus is requested once, after the focus frames have settled, by the LaunchedEffect further
    // down.
    val playerFocusRequester = remember { FocusRequester() }
    // The series player stays on screen from one episode to the next, so the state of one title
    // is keyed by its id.
    var playbackState by remember(titleId) { mutableIntStateOf(Player.STATE_BUFFERING) }
    // Starts as the URL error when no stream URL exists. Otherwise it is set by onPlayerError and
    // cleared by retryPlayback.
    var errorMessage by remember(titleId) {
        mutableStateOf(if (streamUrl == null) "The $titleKind stream URL could not be created." else null)
    }
    // Negative start positions are clamped to 0. The value shows on the seek bar until the first
    // 500 ms poll overwrites it.
    var positionMs by remember(titleId) { mutableLongStateOf(startPositionMs.coerceAtLeast(0L)) }
    // 0 stands for an unknown duration until the player reports a positive one.
    var durationMs by remember(titleId) { mutableLongStateOf(0L) }
    // Starts true, matching playWhenReady, until onIsPlayingChanged reports the real state.
    var isPlaying by remember { mutableStateOf(true) }
    var controlsVisible by remember { mutableStateOf(true) }
    // A counter that only showControls bumps. It is a key of the auto-hide effect, so each bump
    // restarts the 4 s hide timer.
    var activityNonce by remember { mutableIntStateOf(0) }
    // Each new title starts with the seek bar targeted.
    var selectedControl by remember(titleId) {
        mutableStateOf(BelvaLinPlaybackControlTarget.SEEK)
    }
    // Not keyed by the title: the chosen zoom carries over when autoplay moves to the next episode.
    var videoDisplayMode by remember {
        mutableStateOf(BelvaLinVideoDisplayMode.FIT)
    }
    var infoVisible by remember(titleId) { mutableStateOf(false) }
    // The track menu state is not keyed by the title, so an open menu is not reset by the move to
    // a new title.
    var trackMenuVisible by remember { mutableStateOf(false) }
    var trackMenuTab by remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    var trackMenuFocusedIndex by remember { mutableIntStateOf(0) }
    // Bumped by onTracksChanged. player.currentTracks is not Compose state, so this counter is
    // what rebuilds the remembered track option lists.
    var tracksVersion by remember { mutableIntStateOf(0) }

    // Shared by every player this composition builds. It sends a fixed user agent, follows
    // redirects that switch between HTTP and HTTPS, and allows 15 s to connect and 30 s per read.
    val httpDataSourceFactory = remember {
        DefaultHttpDataSource.Factory()
            .setUserAgent("BelvaLin/1.5 AndroidTV")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
    }
    // Remembered alongside the HTTP factory so that each rebuilt player loads media through the
    // same data source setup.
    val mediaSourceFactory = remember {
        DefaultMediaSourceFactory(httpDataSourceFactory)
    }
    val renderersFactory = remember {
        BelvaLinRenderersFactory(context)
    }
    // A new player is built whenever the stream URL or title id changes. The DisposableEffect
    // keyed on the player releases the old instance, so each player is released exactly once.
    val player = remember(streamUrl, titleId) {
        // The player is fully configured before any media is attached. With a null URL it is built
        // but never given an item or prepared, so it stays idle.
        ExoPlayer
            .Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // Audio handling and track preferences are applied before setMediaItem, so they
                // are already in place when the first tracks are selected.
                configureBelvaLinAudioHandling(this)
                applyBelvaLinTrackPreferences(this, settingsStore)
                if (streamUrl != null) {
                    setMediaItem(MediaItem.fromUri(streamUrl))
                    if (startPositionMs > 0L) {
                        // Seeking before prepare sets the initial position, so loading starts at
                        // the resume point rather than at 0.
                        seekTo(startPositionMs)
                    }
                    playWhenReady = true
                    prepare()
                }
            }
    }

    // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown. Anything
    // not above 0 becomes 0, and the stores and the seek bar treat 0 as unknown.
    fun currentDurationMs(): Long {
        return player.duration.takeIf { it > 0L } ?: 0L
    }

    // Does not set controlsVisible directly. The auto-hide effect, keyed on the nonce, shows the
    // controls and restarts the timer.
    fun showControls() {
        activityNonce += 1
    }

    fun saveProgress(position: Long) {
        // Positions under 10 s are never saved from a movie's listener events. This stops a brief
        // start, or a seek back to the opening, from overwriting a stored resume point. Episodes
        // skip the check: the series store drops such positions itself, except that it marks a
        // short episode watched at 95%.
        if (position < 10000L && !isEpisode) {
            return
        }

        // The duration is read synchronously, before the coroutine starts, so the write uses the
        // values from the moment of the event.
        val duration = currentDurationMs()
        // The write is not awaited. The job belongs to the composition's scope, so it is cancelled
        // if the player leaves composition first.
        scope.launch {
            storeProgress(position, duration)
            onProgressChanged()
        }
    }

    // The position and duration are read before launching, while the player is still alive.
    // close (onBack, or the move to the next episode) runs only after the store writes finish.
    fun saveAndClose(close: () -> Unit = onBack) {
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = currentDurationMs()
        scope.launch {
            // Progress is saved even under 10 s here, so leaving early still records a position.
            storeProgress(position, duration)
            onProgressChanged()
            close()
        }
    }

    // In STATE_ENDED, play() alone would not restart anything, so the title is rewound to 0 first.
    // Every path bumps the nonce to show the controls.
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

    // Re-prepares the same media item after an error. Without a URL or an item the call does
    // nothing, and the error panel stays.
    fun retryPlayback() {
        if (streamUrl != null && player.mediaItemCount > 0) {
            errorMessage = null
            player.prepare()
            player.play()
            showControls()
        }
    }

    // The target is clamped to the title's length when it is known. For example, at 50 000 ms of
    // 60 000 ms, +30 000 lands on 60 000, and -30 000 from 10 000 lands on 0. With an unknown
    // duration only the 0 floor applies. positionMs is set at once so the seek bar moves before
    // the next poll.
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

    // Opens on the audio tab unless there are no audio tracks. The focus starts on the index
    // selectedMediaServerPlayerTrackIndex gives for that tab's list. The info panel is closed,
    // because the menu and the panel are never shown together from here.
    fun openTrackMenu(
        audioTracks: List<MediaServerPlayerTrackOption>,
        subtitleTracks: List<MediaServerPlayerTrackOption>,
    ) {
        trackMenuTab = when {
            audioTracks.isNotEmpty() -> MediaServerPlayerTrackMenuTab.AUDIO
            else -> MediaServerPlayerTrackMenuTab.SUBTITLES
        }
        trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(
            if (trackMenuTab == MediaServerPlayerTrackMenuTab.AUDIO) {
                audioTracks
            } else {
                subtitleTracks
            },
        )
        infoVisible = false
        trackMenuVisible = true
        controlsVisible = true
    }

    // Pausing fires onIsPlayingChanged(false), which saves the position. The menus are closed so
    // the plain controls show when the screen returns.
    BelvaLinStopPlaybackOnBackground {
        player.pause()
        controlsVisible = true
        trackMenuVisible = false
        infoVisible = false
    }

    // Each player gets its own listener. On dispose the listener is removed and the player
    // released, which is what frees the old player when the title or URL changes.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // Mirrored into state for the buffering spinner.
            override fun onPlaybackStateChanged(state: Int) {
                playbackState = state
                if (state == Player.STATE_ENDED && isEpisode) {
                    // The finished episode is saved at its end, then the next one follows when
                    // autoplay is on; otherwise the controls stay up on the ended episode.
                    val next = currentOnPlayNext
                    // The autoplay setting is read at the moment the episode ends.
                    // saveAndClose(next) writes the final position first and then calls next.
                    if (next != null && settingsStore.loadAutoplayNextEpisode()) {
                        saveAndClose(next)
                    } else {
                        // The full duration is saved as the position, for example 2 700 000 of 2
                        // 700 000 ms, so the store sees a finished episode.
                        saveProgress(currentDurationMs())
                        controlsVisible = true
                    }
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                tracksVersion += 1
            }

            // Starting playback shows the controls. Because isPlaying is also a key of the
            // auto-hide effect, this restarts the 4 s timer.
            override fun onIsPlayingChanged(playingValue: Boolean) {
                isPlaying = playingValue
                if (playingValue) {
                    controlsVisible = true
                } else if (!isEpisode || player.playbackState != Player.STATE_ENDED) {
                    // Every transition to not-playing (pause, buffering, end, error) persists the
                    // current position through saveProgress, which still applies the 10 s floor.
                    // An episode's end is saved by onPlaybackStateChanged instead.
                    saveProgress(player.currentPosition.coerceAtLeast(0L))
                }
            }

            // Seeks and other jumps save the new position. For a movie, saveProgress still drops
            // targets under 10 s.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                saveProgress(newPosition.positionMs)
            }

            // The cause chain is searched for an HTTP status. A 404, for example, becomes "HTTP
            // 404 while requesting this movie." Otherwise the exception's message is used, or its
            // error code name when the message is null. A set error hides the spinner and shows
            // the error panel.
            override fun onPlayerError(error: PlaybackException) {
                val responseError = findMovieHttpResponseError(error)
                errorMessage = if (responseError != null) {
                    "HTTP ${responseError.responseCode} while requesting this $titleKind."
                } else {
                    error.localizedMessage ?: error.errorCodeName
                }
            }
        }

        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Position and duration are not observable, so they are copied into state every 500 ms. The
    // loop restarts with each new player.
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            durationMs = currentDurationMs()
            delay(500)
        }
    }

    // Persists progress every 10 s, playing or paused (a paused title writes the same position
    // again).
    LaunchedEffect(player, titleId) {
        while (true) {
            delay(10000L)
            // This writes through storeProgress directly. It bypasses saveProgress's 10 s floor
            // and does not call onProgressChanged.
            storeProgress(player.currentPosition.coerceAtLeast(0L), currentDurationMs())
        }
    }

    // Only one of the two back handlers is enabled at a time. With the menu open, Back closes the
    // menu. handlePlayerKey returns false for Back so that the key reaches this handler.
    BackHandler(enabled = trackMenuVisible) {
        trackMenuVisible = false
        showControls()
    }

    // Otherwise Back saves the current position and then calls onBack.
    BackHandler(enabled = !trackMenuVisible) {
        saveAndClose()
    }

    LaunchedEffect(Unit) {
        awaitBelvaLinFocusFrames()
        // runCatching absorbs the exception requestFocus throws when the requester is not attached
        // to a focusable node.
        runCatching { playerFocusRequester.requestFocus() }
    }

    // The option lists are recomputed only when tracksVersion or the player changes, not on every
    // recomposition.
    val audioTrackOptions = remember(tracksVersion, player) {
        buildMediaServerPlayerTrackOptions(
            player.currentTracks,
            C.TRACK_TYPE_AUDIO,
            false,
        )
    }
    val subtitleTrackOptions = remember(tracksVersion, player) {
        buildMediaServerPlayerTrackOptions(
            player.currentTracks,
            C.TRACK_TYPE_TEXT,
            true,
        )
    }
    // Picks the list for the open tab. The Down and Enter handling in the track menu uses it to
    // bound and look up the focused index.
    val focusedTrackOptions = if (trackMenuTab == MediaServerPlayerTrackMenuTab.AUDIO) {
        audioTrackOptions
    } else {
        subtitleTrackOptions
    }

    // Any change to these keys relaunches the effect. Controls are shown at once, then hidden
    // after 4 s, but only while playing with no menu or info panel open. For example, a key press
    // during playback at time t hides the controls at t + 4 s unless another press bumps the
    // nonce. While paused, they stay visible.
    LaunchedEffect(activityNonce, isPlaying, trackMenuVisible, infoVisible) {
        controlsVisible = true
        if (isPlaying && !trackMenuVisible && !infoVisible) {
            delay(4000L)
            controlsVisible = false
        }
    }

    // Checked in priority order: an error turns OK into retry, and hidden controls turn it into
    // play/pause. Only otherwise does the targeted control act.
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
            BelvaLinPlaybackControlTarget.PLAY_PAUSE -> togglePlayback()
            BelvaLinPlaybackControlTarget.VIDEO -> {
                videoDisplayMode = videoDisplayMode.next()
                showControls()
            }
            BelvaLinPlaybackControlTarget.TRACKS -> {
                openTrackMenu(audioTrackOptions, subtitleTrackOptions)
            }
            BelvaLinPlaybackControlTarget.INFO -> {
                infoVisible = !infoVisible
                trackMenuVisible = false
                showControls()
            }
            // There is no previous episode button, so that target behaves like play/pause.
            BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE -> togglePlayback()
            // Saves the position, then hands over to the next episode. With no next episode
            // nothing happens.
            BelvaLinPlaybackControlTarget.NEXT_EPISODE -> onPlayNext?.let(::saveAndClose)
        }
    }

    // A click runs the targeted control. A long click returns the target to the seek bar. It sees
    // only keys that the media-key branch did not consume.
    val handleSelectKey = rememberTvSelectKeyHandler(
        onClick = {
            handleSelectedControl()
        },
        onLongClick = {
            selectedControl = BelvaLinPlaybackControlTarget.SEEK
            showControls()
        },
    )

    // Runs as a preview handler on the root box, so it sees keys before any child. Returning true
    // consumes the key. The order is: track menu, media keys on key down, the select handler, then
    // D-pad keys on key down.
    fun handlePlayerKey(event: KeyEvent): Boolean {
        if (trackMenuVisible) {
            // The open track menu consumes every key except Back, which is left to the BackHandler.
            return when {
                event.key == Key.Back -> false
                // Switching tabs moves the focus to the track currently selected in that tab.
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
                    // Focus stops at the first entry going up and at the last going down. An empty
                    // list leaves the index as it is.
                    if (trackMenuFocusedIndex > 0) {
                        trackMenuFocusedIndex -= 1
                    }
                    true
                }
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                    if (focusedTrackOptions.isNotEmpty()) {
                        trackMenuFocusedIndex = (trackMenuFocusedIndex + 1)
                            .coerceAtMost(focusedTrackOptions.lastIndex)
                    }
                    true
                }
                // The focused option is applied on key release. An index with no option applies
                // nothing, but the menu still closes.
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
                // The next key moves an episode on to the next one; a movie leaves it unhandled.
                Key.MediaNext -> if (isEpisode) {
                    onPlayNext?.let(::saveAndClose)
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

        // Key-up and other event types not consumed above are passed on unhandled.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        return when (event.key) {
            Key.DirectionLeft -> {
                // Left and right cycle PLAY_PAUSE ↔ (NEXT_EPISODE ↔) VIDEO ↔ TRACKS ↔ INFO only
                // while the controls are visible and a button is targeted. Otherwise they seek by
                // the configured interval and retarget the seek bar.
                if (controlsVisible && selectedControl != BelvaLinPlaybackControlTarget.SEEK) {
                    selectedControl = when (selectedControl) {
                        BelvaLinPlaybackControlTarget.VIDEO -> if (onPlayNext != null) {
                            BelvaLinPlaybackControlTarget.NEXT_EPISODE
                        } else {
                            BelvaLinPlaybackControlTarget.PLAY_PAUSE
                        }
                        BelvaLinPlaybackControlTarget.TRACKS -> BelvaLinPlaybackControlTarget.VIDEO
                        BelvaLinPlaybackControlTarget.INFO -> BelvaLinPlaybackControlTarget.TRACKS
                        else -> BelvaLinPlaybackControlTarget.PLAY_PAUSE
                    }
                    showControls()
                    return true
                }
                // With the controls hidden or the seek bar targeted, left seeks back by one
                // interval.
                selectedControl = BelvaLinPlaybackControlTarget.SEEK
                seekBy(-seekIncrement)
                true
            }
            Key.DirectionRight -> {
                if (controlsVisible && selectedControl != BelvaLinPlaybackControlTarget.SEEK) {
                    // The row does not wrap. The else branches hold left at PLAY_PAUSE and right
                    // at INFO. NEXT_EPISODE is only in the cycle when onPlayNext is set.
                    selectedControl = when (selectedControl) {
                        BelvaLinPlaybackControlTarget.PLAY_PAUSE -> if (onPlayNext != null) {
                            BelvaLinPlaybackControlTarget.NEXT_EPISODE
                        } else {
                            BelvaLinPlaybackControlTarget.VIDEO
                        }
                        BelvaLinPlaybackControlTarget.NEXT_EPISODE -> BelvaLinPlaybackControlTarget.VIDEO
                        BelvaLinPlaybackControlTarget.VIDEO -> BelvaLinPlaybackControlTarget.TRACKS
                        BelvaLinPlaybackControlTarget.TRACKS -> BelvaLinPlaybackControlTarget.INFO
                        else -> BelvaLinPlaybackControlTarget.INFO
                    }
                    showControls()
                    return true
                }
                selectedControl = BelvaLinPlaybackControlTarget.SEEK
                seekBy(seekIncrement)
                true
            }
            // Up always returns to the seek bar and shows the controls.
            Key.DirectionUp -> {
                selectedControl = BelvaLinPlaybackControlTarget.SEEK
                showControls()
                true
            }
            // With the controls visible, Down moves from the seek bar to PLAY_PAUSE and leaves a
            // button target alone. With them hidden, it only reveals them with the seek bar
            // targeted.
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
        // The view is created once. The PlayerView's own controller is off and it cannot take
        // focus, so all keys stay with the Compose box. The update block rebinds each newly built
        // player and applies the current zoom mode.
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

        // A full-screen click layer for touch and pointer input. It hides visible controls, or
        // reveals them with the seek bar targeted. It is disabled while the track menu, the info
        // panel or an error is showing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    enabled = !trackMenuVisible && !infoVisible && errorMessage == null,
                ) {
                    if (controlsVisible) {
                        controlsVisible = false
                    } else {
                        selectedControl = BelvaLinPlaybackControlTarget.SEEK
                        showControls()
                    }
                },
        )

        // The spinner shows only while buffering and never together with the error panel.
        if (playbackState == Player.STATE_BUFFERING && errorMessage == null) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(34.dp),
                color = BelvaLinThemedColor(0xFF73A9F3),
                strokeWidth = 2.dp,
            )
        }

        // The panel retries on click, like OK does. Back still leaves through the BackHandler, as
        // the hint line says.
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
                        text = "Unable to play $titleKind",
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
            // The source label follows isEpisode. Closing the panel shows the controls again.
            BelvaLinPlaybackInfoOverlay(
                player = player,
                sourceLabel = if (isEpisode) "IPTV Series" else "IPTV Movie",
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
            // Touch selection in the menu mirrors the key path: a new tab focuses its selected
            // track, and picking an option applies it and closes the menu.
            MediaServerTrackMenu(
                selectedTab = trackMenuTab,
                audioOptions = audioTrackOptions,
                subtitleOptions = subtitleTrackOptions,
                focusedIndex = trackMenuFocusedIndex,
                onTabSelected = { tab ->
                    trackMenuTab = tab
                    trackMenuFocusedIndex = selectedMediaServerPlayerTrackIndex(
                        if (tab == MediaServerPlayerTrackMenuTab.AUDIO) {
                            audioTrackOptions
                        } else {
                            subtitleTrackOptions
                        },
                    )
                    showControls()
                },
                onOptionSelected = { index, option ->
                    trackMenuFocusedIndex = index
                    applyMediaServerPlayerTrackOption(player, option)
                    trackMenuVisible = false
                    showControls()
                },
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Each overlay callback first retargets selectedControl to the button used, so remote
        // navigation carries on from there. A seek from the bar clamps its target at 0.
        if (controlsVisible) {
            OnDemandPlayerOverlay(
                title = title,
                positionMs = positionMs,
                durationMs = durationMs,
                isPlaying = isPlaying,
                seekIntervalMs = seekIncrement,
                videoDisplayMode = videoDisplayMode,
                selectedTarget = selectedControl,
                backLabel = backLabel,
                onSeekTo = { targetPosition ->
                    selectedControl = BelvaLinPlaybackControlTarget.SEEK
                    player.seekTo(targetPosition.coerceAtLeast(0L))
                    positionMs = targetPosition.coerceAtLeast(0L)
                    showControls()
                },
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
                modifier = Modifier.align(Alignment.BottomStart),
                metadata = metadata,
                upNext = upNext,
                hasNextEpisode = onPlayNext != null,
                onNextEpisode = { onPlayNext?.let(::saveAndClose) },
            )
        }
    }
}

/**
 * A stateless overlay. It places BelvaLinPlaybackControls inside BelvaLinOnDemandPlaybackOverlay
 * and formats times with formatMovieDuration.
 */
@Composable
fun OnDemandPlayerOverlay(
    title: String,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    seekIntervalMs: Long,
    videoDisplayMode: BelvaLinVideoDisplayMode,
    selectedTarget: BelvaLinPlaybackControlTarget,
    backLabel: String,
    onSeekTo: (Long) -> Unit,
    onPlayPause: () -> Unit,
    onVideoMode: () -> Unit,
    onTracks: () -> Unit,
    onInfo: () -> Unit,
    modifier: Modifier = Modifier,
    metadata: String? = null,
    upNext: String? = null,
    hasNextEpisode: Boolean = false,
    onNextEpisode: () -> Unit = {},
) {
    BelvaLinOnDemandPlaybackOverlay(
        title = title,
        isPlaying = isPlaying,
        modifier = modifier,
        metadata = metadata,
        upNext = upNext,
    ) {
        BelvaLinPlaybackControls(
            positionMs = positionMs,
            durationMs = durationMs,
            isPlaying = isPlaying,
            seekIntervalMs = seekIntervalMs,
            videoDisplayMode = videoDisplayMode,
            selectedTarget = selectedTarget,
            backLabel = backLabel,
            formatTime = ::formatMovieDuration,
            onSeekTo = onSeekTo,
            hasNextEpisode = hasNextEpisode,
            onNextEpisode = onNextEpisode,
            onPlayPause = onPlayPause,
            onVideoMode = onVideoMode,
            onTracks = onTracks,
            onInfo = onInfo,
        )
    }
}

/**
 * Walks the exception and its causes and returns the first InvalidResponseCodeException found. It
 * returns null for a null error or when none is found.
 */
internal fun findMovieHttpResponseError(
    error: Throwable?,
): HttpDataSource.InvalidResponseCodeException? {
    var current: Throwable? = error
    while (current != null) {
        (current as? HttpDataSource.InvalidResponseCodeException)?.let { return it }
        current = current.cause
    }
    return null
}

/**
 * Drops sub-second remainders and clamps negatives to 0. Hours appear only when non-zero. For
 * example, 3 725 000 ms gives 3725 s, which is 1:02:05, while 65 000 ms gives 01:05 and -5 000 ms
 * gives 00:00.
 */
private fun formatMovieDuration(milliseconds: Long): String {
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
