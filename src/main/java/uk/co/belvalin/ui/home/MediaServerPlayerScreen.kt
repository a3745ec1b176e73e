/*
 * Plays one media-server item in a full-screen ExoPlayer and runs its on-screen controls, track
 * menu, info panel, up-next countdown and server reports. The focus content first asks
 * MediaServerPlayback for a playback source and shows a waiting or error text. Once a source
 * exists, ResolvedMediaServerPlayerScreen builds the player, keyed on the source URL, and holds
 * all playback UI state. That state goes to ResolvedMediaServerPlayerContent and to the plain
 * event functions below, which change it and call the player. Server reports follow a fixed
 * pattern: a start after a short delay, progress every ten seconds and on each toggle, and one
 * stop guarded by stoppedReported on whichever path ends playback first. The track helpers at the
 * end turn the player's Tracks into labelled options and turn a chosen option back into
 * track-selection parameters.
 */
package uk.co.belvalin.ui.home

import android.content.Context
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewSource
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * Public entry for playing an item. It only places the focus content inside a focus region named
 * "server-player" and passes every argument through unchanged, so defaults such as the empty
 * previous and next callbacks come from this signature.
 */
@Composable
fun MediaServerPlayerScreen(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    previousEpisode: MediaServerPlaybackItem? = null,
    nextEpisode: MediaServerPlaybackItem? = null,
    autoplayNextEnabled: Boolean = false,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit = {},
    onPlayNext: () -> Unit = {},
    onFinished: () -> Unit,
    onBack: () -> Unit,
) {
    BelvaLinFocusRegion("server-player", true, false) {
        MediaServerPlayerScreenFocusContent(
            session = session,
            item = item,
            previousEpisode = previousEpisode,
            nextEpisode = nextEpisode,
            autoplayNextEnabled = autoplayNextEnabled,
            onPlaybackChanged = onPlaybackChanged,
            onPlayPrevious = onPlayPrevious,
            onPlayNext = onPlayNext,
            onFinished = onFinished,
            onBack = onBack,
        )
    }
}

/**
 * The menu content sits in its own "track-menu" focus region and gets the arguments unchanged,
 * including focusedIndex, which is not checked against either option list here.
 */
@Composable
fun MediaServerTrackMenu(
    modifier: Modifier = Modifier,
    selectedTab: MediaServerPlayerTrackMenuTab,
    audioOptions: List<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    focusedIndex: Int,
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit,
    onOptionSelected: (Int, MediaServerPlayerTrackOption) -> Unit,
) {
    // focusedIndex is passed on as selectedIndex. The inner content clamps it to the list of the
    // open tab, so a row index left over from the other tab is drawn at the nearest valid row
    // instead of failing.
    BelvaLinFocusRegion("track-menu", true, false) {
        MediaServerTrackMenuFocusContent(
            modifier = modifier,
            selectedTab = selectedTab,
            audioOptions = audioOptions,
            subtitleOptions = subtitleOptions,
            selectedIndex = focusedIndex,
            onTabSelected = onTabSelected,
            onOptionSelected = onOptionSelected,
        )
    }
}

// Resolves the playback source for an item and shows a waiting screen until the
// source is ready, then hands over to the resolved player.
@Composable
private fun MediaServerPlayerScreenFocusContent(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    previousEpisode: MediaServerPlaybackItem? = null,
    nextEpisode: MediaServerPlaybackItem? = null,
    autoplayNextEnabled: Boolean = false,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit = {},
    onPlayNext: () -> Unit = {},
    onFinished: () -> Unit,
    onBack: () -> Unit
) {
    // A fresh play session id for every item.
    val requestedPlaySessionId = remember(item.id) { UUID.randomUUID().toString() }
    // The play session id is also a key, so a new item gets a new id and starts with no source.
    // The waiting screen then shows again rather than the old item's source.
    var playbackSource by remember(item.id, session, requestedPlaySessionId) {
        mutableStateOf<MediaServerPlaybackSource?>(null)
    }
    // The error is keyed only on the item and session, but the effect below clears it before every
    // resolve anyway.
    var playbackPreparationError by remember(item.id, session) { mutableStateOf<String?>(null) }

    // Runs again whenever the session, the item or the requested session id changes. Both values
    // are cleared first, so each attempt starts from the waiting text. A failure with no message
    // falls back to a fixed sentence. A success sets the source, which recomposes this function
    // into the resolved player.
    LaunchedEffect(session, item.id, requestedPlaySessionId) {
        playbackSource = null
        playbackPreparationError = null
        MediaServerPlayback.resolvePlaybackSource(
            session,
            item.id,
            requestedPlaySessionId
        ).fold(
            onSuccess = { playbackSource = it },
            onFailure = {
                playbackPreparationError =
                    it.message ?: "BelvaLin could not prepare this item for playback."
            }
        )
    }

    // Copied into a local val so the non-null smart cast holds for the rest of the function, since
    // a delegated var cannot be smart cast.
    val resolvedSource = playbackSource
    if (resolvedSource == null) {
        // While waiting, or after a failed resolve, back still leaves the screen. This state
        // offers no retry, only the message.
        BackHandler(enabled = true) { onBack() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Shows the error if one was set and the waiting text otherwise, and picks its colour
            // by the same null test.
            Text(
                text = playbackPreparationError ?: "Preparing playback…",
                color = if (playbackPreparationError == null) {
                    BelvaLinThemedColor(0xFFD0DAE2)
                } else {
                    BelvaLinThemedColor(0xFFE598A0)
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // Returning early keeps the resolved screen out of composition, so no ExoPlayer is built
        // and nothing is reported until a source exists.
        return
    }

    // The item is copied with the media source id and play method from the resolved source, so
    // every later report and seek preview uses the resolved values rather than whatever the
    // caller's item carried.
    ResolvedMediaServerPlayerScreen(
        session = session,
        item = item.copy(
            mediaSourceId = resolvedSource.mediaSourceId,
            playMethod = resolvedSource.playMethod
        ),
        source = resolvedSource,
        previousEpisode = previousEpisode,
        nextEpisode = nextEpisode,
        autoplayNextEnabled = autoplayNextEnabled,
        onPlaybackChanged = onPlaybackChanged,
        onPlayPrevious = onPlayPrevious,
        onPlayNext = onPlayNext,
        onFinished = onFinished,
        onBack = onBack
    )
}

/**
 * Builds the ExoPlayer for a resolved source and owns every piece of playback UI state. Holders
 * keyed on the URL or the item id reset when those change, while those made with a bare remember
 * (position, duration, playing, track menu, stop and close flags) last as long as this composable.
 * Coroutine effects poll the player and report progress, a DisposableEffect attaches the listener
 * and hands disposal to mediaServerPlayerDisposeEffect, and the content is drawn inside a Dialog
 * whose dismiss request goes through onCloseClicked.
 */
@Composable
private fun ResolvedMediaServerPlayerScreen(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    source: MediaServerPlaybackSource,
    previousEpisode: MediaServerPlaybackItem?,
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onFinished: () -> Unit,
    onBack: () -> Unit,
) {
    // Built from the already-copied item and the resolved media source id. The result is nullable
    // and goes straight to the controls as seekPreviewSource.
    val seekPreviewSource = rememberBelvaLinSeekPreviews(session, item, source.mediaSourceId)
    val context = LocalContext.current
    // Reports from here on use the session id carried by the resolved source, not
    // requestedPlaySessionId from the focus content.
    val playSessionId = source.playSessionId
    val url = source.url
    // Remembered per context, so one settings store built on the application context serves the
    // whole screen.
    val settingsStore = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    // The four settings are read once per URL. A change saved while this source plays has no
    // effect until a different URL arrives and the player is rebuilt.
    val preferredAudioLanguage = remember(url) { settingsStore.loadPreferredAudioLanguage() }
    val preferredSubtitleLanguage = remember(url) { settingsStore.loadPreferredSubtitleLanguage() }
    val subtitleBehaviour = remember(url) { settingsStore.loadSubtitleBehaviour() }
    val seekIntervalMs = remember(url) { settingsStore.loadSeekIntervalMs() }
    // Keyed on the URL, so a new source URL builds a new player. The DisposableEffect keyed on the
    // player then removes the old listener and runs disposal for the old one. Connections time out
    // after 15 s, reads after 30 s, redirects between http and https are followed, and the user
    // agent is fixed.
    val player = remember(url) {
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
                configureBelvaLinAudioHandling(exoPlayer)
                // Preferred audio and text languages come from settings. The subtitle behaviour
                // below then adjusts text selection on this same builder, which is built and
                // assigned once.
                val trackSelectionBuilder = exoPlayer.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(preferredAudioLanguage.languageTag)
                    .setPreferredTextLanguage(preferredSubtitleLanguage.languageTag)
                when (subtitleBehaviour) {
                    // OFF disables the text track type, so no subtitle plays until the user picks
                    // one in the track menu. applyMediaServerPlayerTrackOption enables the type
                    // again for any non-Off choice.
                    BelvaLinSubtitleBehaviour.OFF -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(false)
                    }
                    // FORCED_ONLY keeps text enabled but clears the preferred text language, the
                    // role flags and the ignored selection flags, and turns default selection off.
                    // The selector gets no language or default hint for subtitles.
                    BelvaLinSubtitleBehaviour.FORCED_ONLY -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextLanguage(null)
                            .setPreferredTextRoleFlags(0)
                            .setIgnoredTextSelectionFlags(0)
                            .setSelectTextByDefault(false)
                    }
                    // ALWAYS turns default text selection on. When no preferred subtitle language
                    // is set, tracks with an undetermined language may also be chosen, so a file
                    // whose subtitles carry no language tag still gets one.
                    BelvaLinSubtitleBehaviour.ALWAYS -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(true)
                            .setSelectUndeterminedTextLanguage(preferredSubtitleLanguage.languageTag == null)
                    }
                    // AUTO keeps the preferred text language set above but with default selection
                    // off, so subtitles follow the language preference instead of being forced on.
                    BelvaLinSubtitleBehaviour.AUTO -> {
                        trackSelectionBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setPreferredTextRoleFlags(0)
                            .setSelectTextByDefault(false)
                    }
                }
                exoPlayer.trackSelectionParameters = trackSelectionBuilder.build()
                // The media item is set after the parameters, so the first track selection during
                // prepare already uses them.
                exoPlayer.setMediaItem(mediaServerMediaItem(url))
                // The resume seek is issued before prepare, so loading starts at the resume point.
                // Zero or negative resume positions start from the beginning.
                if (item.resumePositionMs > 0L) {
                    exoPlayer.seekTo(item.resumePositionMs)
                }
                exoPlayer.prepare()
                // Playback starts as soon as the player is ready, which is why the playing state
                // below starts as true.
                exoPlayer.playWhenReady = true
            }
    }
    // Seeded from the item so the seek bar shows the resume point before the first poll. The
    // polling loop overwrites it every 250 ms.
    val currentPositionMs = remember { mutableLongStateOf(item.resumePositionMs) }
    // A null item duration shows as 0 until the player reports a positive duration.
    val durationMs = remember { mutableLongStateOf(item.durationMs ?: 0L) }
    val playing = remember { mutableStateOf(true) }
    // Kept in step by the polling loop like the position, so the track options follow the tracks
    // the player has read.
    val currentTracks = remember(player) { mutableStateOf(player.currentTracks) }
    // The overlay starts visible, and the hide timer removes it after 3 s of uninterrupted play.
    val overlayVisible = remember { mutableStateOf(true) }
    // Display mode and control target reset to FIT and SEEK for each new URL.
    val videoDisplayMode = remember(url) { mutableStateOf(BelvaLinVideoDisplayMode.FIT) }
    val playbackControlTarget = remember(url) { mutableStateOf(BelvaLinPlaybackControlTarget.SEEK) }
    // The order here is the left/right order of the control buttons. Keep it in step with the
    // buttons drawn by BelvaLinPlaybackControls. SEEK is left out on purpose: the key handler
    // moves along this list only once a button is the target.
    val controlTargets = buildList {
        // The list is rebuilt on every recomposition. With both neighbours it reads
        // PREVIOUS_EPISODE, PLAY_PAUSE, NEXT_EPISODE, VIDEO, TRACKS, INFO. With neither it is the
        // four entries PLAY_PAUSE, VIDEO, TRACKS, INFO.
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
    // Keyed on both the item id and the next item's id, so the countdown clears when either
    // changes. Null means no up-next panel is showing.
    val nextEpisodeCountdownSeconds = remember(item.id, nextEpisode?.id) { mutableStateOf<Int?>(null) }
    // The cancel and transition flags are per item: a new item id starts with autoplay allowed and
    // no transition pending.
    val nextEpisodeAutoPlayCancelled = remember(item.id) { mutableStateOf(false) }
    val nextTransitionRequested = remember(item.id) { mutableStateOf(false) }
    // Error, fallback flag, play method and decision reset per URL. playMethod and
    // playbackDecision start from the source, and activateFallbackPlayback replaces them when the
    // fallback stream takes over.
    val playbackErrorMessage = remember(url) { mutableStateOf<String?>(null) }
    val fallbackActivated = remember(url) { mutableStateOf(false) }
    val playMethod = remember(url) { mutableStateOf(source.playMethod) }
    val playbackDecision = remember(url) { mutableStateOf(source.playbackDecision.orEmpty()) }
    // Raised by every interaction, so the overlay's hide timer restarts.
    val interactionKey = remember { mutableLongStateOf(0L) }
    // The menu visibility, tab and row, and the stop and close flags use a bare remember, so a new
    // URL within this composition does not reset them.
    val trackMenuVisible = remember { mutableStateOf(false) }
    val trackMenuTab = remember { mutableStateOf(MediaServerPlayerTrackMenuTab.AUDIO) }
    val selectedTrackIndex = remember { mutableStateOf(0) }
    // stoppedReported and playbackClosed limit the stop report and the close to one run each. The
    // listener, the dispose effect and every exit path share them.
    val stoppedReported = remember { mutableStateOf(false) }
    val playbackClosed = remember { mutableStateOf(false) }
    // One focus requester per item. The effect further down requests it once the focus frames have
    // passed.
    val playerFocusRequester = remember(item.id) { FocusRequester() }
    // Rebuilt on each recomposition from the polled tracks. Audio options have no Off entry, while
    // subtitle options always start with Off.
    val audioTrackOptions = buildMediaServerPlayerTrackOptions(currentTracks.value, C.TRACK_TYPE_AUDIO, false)
    val textTrackOptions = buildMediaServerPlayerTrackOptions(currentTracks.value, C.TRACK_TYPE_TEXT, true)
    // The active list follows the open tab. The key handler and the TRACKS check at the end of
    // this function both read it.
    val trackOptions = if (trackMenuTab.value == MediaServerPlayerTrackMenuTab.AUDIO) {
        audioTrackOptions
    } else {
        textTrackOptions
    }
    // The first action runs handlePrimaryAction with every state it may read or change. The second
    // action does not seek: requestSeek only moves the target back to the seek bar and shows the
    // overlay.
    val selectKeyHandler: (KeyEvent) -> Boolean = rememberTvSelectKeyHandler(
        {
            handlePrimaryAction(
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
                stoppedReported,
                playbackErrorMessage,
                fallbackActivated,
                source,
                playMethod,
                playbackDecision,
                playing,
                overlayVisible,
                interactionKey,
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
            requestSeek(playbackControlTarget, overlayVisible, interactionKey)
        },
    )

    // Reports the start once per player and item, 400 ms after they are set, with the position
    // clamped to 0 or more. If the screen leaves composition before then, the coroutine is
    // cancelled and no start is sent.
    LaunchedEffect(player, item.id) {
        delay(400L)
        MediaServerPlayback.reportPlaybackStart(session, item, playSessionId, player.currentPosition.coerceAtLeast(0L))
    }

    // Polls every 250 ms for as long as this player is composed, and stops through cancellation
    // when the effect leaves. A non-positive duration, such as ExoPlayer's unset value, leaves the
    // last known duration in place.
    LaunchedEffect(player) {
        while (true) {
            currentPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            val duration = player.duration
            if (duration > 0L) {
                durationMs.longValue = duration
            }
            playing.value = player.isPlaying
            currentTracks.value = player.currentTracks
            // The countdown is worked out only while a next item exists, autoplay is on and not
            // cancelled, no transition is pending, playback has not ended and the duration is
            // known. In any other case a countdown that is showing is cleared, and the write
            // happens only when it is not already null.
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
                // Remaining time is rounded up to whole seconds and shown only inside the last 10
                // s. For example, 9,001 ms left gives (9,001 + 999) / 1000 = 10, 1 ms gives 1, and
                // 10,001 ms is out of range and gives null.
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

    // Periodic progress starts 10 s after the player and item are set and repeats every 10 s.
    // paused is sent as the opposite of isPlaying, so buffering is also reported as paused.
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

    // Keyed on the interaction counter, play state and both panels, so any change to these
    // restarts the 3 s hide timer. The overlay never auto-hides while paused or while a panel is
    // open.
    LaunchedEffect(interactionKey.longValue, playing.value, trackMenuVisible.value, playbackInfoVisible.value) {
        if (playing.value && !trackMenuVisible.value && !playbackInfoVisible.value) {
            delay(3000L)
            // Only the overlay is hidden. The control target and any panel flags stay as they are.
            overlayVisible.value = false
        }
    }

    // The callback pauses the player and shows the controls with both panels closed.
    BelvaLinStopPlaybackOnBackground {
        pausePlayback(player, playing, overlayVisible, trackMenuVisible, playbackInfoVisible)
    }

    // Keyed on the player only, so the listener keeps the callbacks and flags captured when this
    // player was first composed. A new URL builds a new player and so a new listener.
    DisposableEffect(player) {
        createPlayerEffect(
            player,
            nextEpisode,
            autoplayNextEnabled,
            session,
            item,
            playSessionId,
            onFinished,
            playbackErrorMessage,
            nextEpisodeAutoPlayCancelled,
            nextTransitionRequested,
            onPlayNext,
            onPlaybackChanged,
            stoppedReported,
            source,
            fallbackActivated,
            playMethod,
            playbackDecision,
            playing,
            overlayVisible,
            interactionKey,
        )
    }

    // Focus is requested after awaitBelvaLinFocusFrames returns. Any exception from requestFocus
    // is swallowed by runCatching, and no further attempt is made for this player and item.
    LaunchedEffect(player, item.id) {
        awaitBelvaLinFocusFrames()
        runCatching { playerFocusRequester.requestFocus() }
    }

    // With the platform default width off, the dialog is not limited to the platform's default
    // dialog width. Outside clicks are ignored, and back becomes a dismiss request: the first one
    // closes an open track menu, and a later one closes the player.
    Dialog(
        onDismissRequest = {
            onCloseClicked(
                trackMenuVisible,
                overlayVisible,
                interactionKey,
                session,
                item,
                playSessionId,
                player,
                onBack,
                playbackClosed,
                onPlaybackChanged,
                stoppedReported,
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // All UI state is passed as the holders themselves rather than as values, so the content
        // and its handlers write directly into the state owned here.
        ResolvedMediaServerPlayerContent(
            requester = playerFocusRequester,
            audioOptions = audioTrackOptions,
            subtitleOptions = textTrackOptions,
            activeTrackOptions = trackOptions,
            player = player,
            session = session,
            item = item,
            playSessionId = playSessionId,
            seekStepMs = seekIntervalMs,
            previousItem = previousEpisode,
            nextTransitionRequested = nextTransitionRequested,
            onPlaybackChanged = onPlaybackChanged,
            onPrevious = onPlayPrevious,
            nextItem = nextEpisode,
            autoPlayNext = autoplayNextEnabled,
            nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
            onNext = onPlayNext,
            selectHandler = selectKeyHandler,
            controlTargetState = playbackControlTarget,
            playbackActionTargets = controlTargets,
            nextCountdownState = nextEpisodeCountdownSeconds,
            trackMenuVisibleState = trackMenuVisible,
            trackMenuTabState = trackMenuTab,
            trackMenuIndexState = selectedTrackIndex,
            interactionKey = interactionKey,
            controlsVisibleState = overlayVisible,
            playingState = playing,
            stoppedReported = stoppedReported,
            displayModeState = videoDisplayMode,
            infoVisibleState = playbackInfoVisible,
            errorMessageState = playbackErrorMessage,
            fallbackActivated = fallbackActivated,
            source = source,
            playMethod = playMethod,
            playbackDecision = playbackDecision,
            seekPreviewSource = seekPreviewSource,
            positionState = currentPositionMs,
            durationState = durationMs,
        )
    }

    // Runs after every successful composition. If TRACKS is the target and the open tab's list is
    // empty, the target falls back to SEEK. trackOptions follows the current tab, so an empty
    // subtitle list resets the target while that tab is open, even when audio options exist.
    SideEffect {
        if (playbackControlTarget.value == BelvaLinPlaybackControlTarget.TRACKS && trackOptions.isEmpty()) {
            playbackControlTarget.value = BelvaLinPlaybackControlTarget.SEEK
        }
    }
}

// Composable content drawn for the player: the player surface, the error panel, the next-episode
// overlay, the playback info, the track menu and the playback controls.
@Composable
private fun ResolvedMediaServerPlayerContent(
    requester: FocusRequester,
    audioOptions: List<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    activeTrackOptions: List<MediaServerPlayerTrackOption>,
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    seekStepMs: Long,
    previousItem: MediaServerPlaybackItem?,
    nextTransitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    onPrevious: () -> Unit,
    nextItem: MediaServerPlaybackItem?,
    autoPlayNext: Boolean,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    onNext: () -> Unit,
    selectHandler: (KeyEvent) -> Boolean,
    controlTargetState: MutableState<BelvaLinPlaybackControlTarget>,
    playbackActionTargets: List<BelvaLinPlaybackControlTarget>,
    nextCountdownState: MutableState<Int?>,
    trackMenuVisibleState: MutableState<Boolean>,
    trackMenuTabState: MutableState<MediaServerPlayerTrackMenuTab>,
    trackMenuIndexState: MutableState<Int>,
    interactionKey: MutableLongState,
    controlsVisibleState: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    stoppedReported: MutableState<Boolean>,
    displayModeState: MutableState<BelvaLinVideoDisplayMode>,
    infoVisibleState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    fallbackActivated: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    playMethod: MutableState<String>,
    playbackDecision: MutableState<String>,
    seekPreviewSource: BelvaLinSeekPreviewSource?,
    positionState: MutableLongState,
    durationState: MutableLongState
) {
    // Children are drawn in order, so later layers sit above earlier ones: video, tap layer, error
    // panel, up-next panel, info, track menu and controls. The box holds focus through the
    // requester and is marked focusable, so key events reach it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requester)
            .onPreviewKeyEvent {
                // The handler sees every key event before any child of this Box, because preview
                // key events travel from the root down to the focused child. Its Boolean result is
                // returned as-is, so true stops the key from reaching the overlays and controls
                // drawn below. The handler is built over the full set of states it may read or
                // change, then given the raw event.
                MediaServerPlayerKeyHandler(
                    audioOptions,
                    subtitleOptions,
                    activeTrackOptions,
                    player,
                    seekStepMs,
                    previousItem,
                    nextItem,
                    selectHandler,
                    playbackActionTargets,
                    trackMenuVisibleState,
                    trackMenuTabState,
                    trackMenuIndexState,
                    interactionKey,
                    controlsVisibleState,
                    session,
                    item,
                    playSessionId,
                    playingState,
                    onPrevious,
                    nextTransitionRequested,
                    onPlaybackChanged,
                    stoppedReported,
                    autoPlayNext,
                    onNext,
                    nextEpisodeAutoPlayCancelled,
                    controlTargetState,
                    nextCountdownState,
                )(it)
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The factory builds the PlayerView once. update applies the player and resize mode again
        // on each recomposition that reads the display mode, so a mode change takes effect without
        // a new view.
        AndroidView(
            factory = {
                createPlayerView(
                    player,
                    displayModeState,
                    it
                )
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                updatePlayerView(
                    player,
                    displayModeState,
                    it
                )
            }
        )
        // Taps on the player surface only count while no menu, info panel, countdown or error is shown.
        val noOverlayOpen = !trackMenuVisibleState.value &&
                !infoVisibleState.value &&
                nextCountdownState.value == null &&
                errorMessageState.value == null
        // A full-size transparent layer above the video that toggles the controls when tapped. It
        // is disabled while any overlay is open, so it cannot toggle the controls then.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    enabled = noOverlayOpen,
                    onClick = {
                        onControlsTap(
                            controlsVisibleState,
                            controlTargetState,
                            interactionKey
                        )
                    }
                )
        )
        val errorMessage = errorMessageState.value
        // The error panel is clickable as a whole and runs the same retry as OK in
        // handlePrimaryAction: the fallback stream first if there is one, then a plain prepare
        // again.
        if (errorMessage != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(
                        color = BelvaLinThemedColor(3860472362L),
                        shape = BelvaLinShapes.compact
                    )
                    .border(
                        width = 1.dp,
                        color = BelvaLinThemedColor(4287782247L),
                        shape = BelvaLinShapes.compact
                    )
                    .clickable(
                        onClick = {
                            onRetry(
                                player,
                                fallbackActivated,
                                source,
                                item,
                                playMethod,
                                playbackDecision,
                                errorMessageState,
                                playingState,
                                controlsVisibleState,
                                interactionKey
                            )
                        }
                    )
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Playback error\n$errorMessage",
                        color = BelvaLinThemedColor(4294039772L),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    Text(
                        text = "OK  Retry     Back  Exit",
                        color = BelvaLinThemedColor(4289961122L),
                        fontSize = 9.sp
                    )
                }
            }
        }
        val countdownSeconds = nextCountdownState.value
        // The up-next panel needs both a countdown and a next item. Its play action goes through
        // onPlayNext without forcing, so it advances only while autoplay is allowed.
        if (countdownSeconds != null && nextItem != null) {
            MediaServerNextEpisodeOverlay(
                nextItem,
                countdownSeconds,
                {
                    onPlayNext(
                        nextItem,
                        autoPlayNext,
                        session,
                        item,
                        playSessionId,
                        player,
                        onNext,
                        nextTransitionRequested,
                        nextEpisodeAutoPlayCancelled,
                        onPlaybackChanged,
                        stoppedReported
                    )
                },
                {
                    onNextEpisodeCancelled(
                        nextEpisodeAutoPlayCancelled,
                        nextCountdownState,
                        interactionKey
                    )
                },
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 36.dp, end = 36.dp)
            )
        }
        // The info panel reads the live play method and decision, so after a fallback it shows the
        // fallback values.
        if (infoVisibleState.value) {
            BelvaLinPlaybackInfoOverlay(
                player,
                session.provider.displayName,
                playMethod.value,
                playbackDecision.value,
                displayModeState.value,
                {
                    onInfoDismissed(
                        infoVisibleState,
                        controlsVisibleState,
                        interactionKey
                    )
                },
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 44.dp)
            )
        }
        // The menu gets both lists and the current tab. A tab change moves the row to that tab's
        // selected track, and applying a row closes the menu.
        if (trackMenuVisibleState.value) {
            MediaServerTrackMenu(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 44.dp),
                trackMenuTabState.value,
                audioOptions,
                subtitleOptions,
                trackMenuIndexState.value,
                {
                    onTrackTabSelected(
                        audioOptions,
                        subtitleOptions,
                        trackMenuTabState,
                        trackMenuIndexState,
                        controlsVisibleState,
                        interactionKey,
                        it
                    )
                },
                { index, option ->
                    onTrackOptionSelected(
                        player,
                        trackMenuIndexState,
                        trackMenuVisibleState,
                        controlsVisibleState,
                        interactionKey,
                        index,
                        option
                    )
                }
            )
        }
        // The controls and their gradient scrim are composed only while the overlay is visible, so
        // hiding them removes them from composition rather than making them transparent.
        if (controlsVisibleState.value) {
            val scrimBrush = androidx.compose.ui.graphics.Brush.verticalGradient(
                listOf(
                    Color.Transparent,
                    BelvaLinThemedColor(3858759680L)
                )
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(scrimBrush)
                    .padding(
                        start = 42.dp,
                        end = 42.dp,
                        top = 48.dp,
                        bottom = 30.dp
                    ),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.displayTitle.orEmpty(),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The subtitle line and its spacer appear only when the item has a subtitle.
                    item.displaySubtitle?.let { subtitle ->
                        Spacer(
                            modifier = Modifier.height(3.dp)
                        )
                        Text(
                            text = subtitle,
                            color = BelvaLinThemedColor(4289706695L),
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Spacer(
                        modifier = Modifier.height(10.dp)
                    )
                    // The arguments are positional, so their order must match the parameters of
                    // BelvaLinPlaybackControls. The previous and next actions are offered
                    // according to whether previousItem and nextItem are null. Every action
                    // callback receives controlTargetState, and seekPreviewSource may be null.
                    BelvaLinPlaybackControls(
                        positionState.longValue,
                        durationState.longValue,
                        playingState.value,
                        seekStepMs,
                        displayModeState.value,
                        controlTargetState.value,
                        "Back  Exit",
                        ::formatMediaServerPlayerTime,
                        {
                            // The seek target is clamped in onSeekTo before the player sees it.
                            onSeekTo(
                                player,
                                controlTargetState,
                                durationState,
                                positionState,
                                controlsVisibleState,
                                interactionKey,
                                it
                            )
                        },
                        previousItem != null,
                        nextItem != null,
                        {
                            onPreviousEpisode(
                                controlTargetState,
                                previousItem,
                                session,
                                item,
                                playSessionId,
                                player,
                                onPrevious,
                                nextTransitionRequested,
                                onPlaybackChanged,
                                stoppedReported
                            )
                        },
                        {
                            onNextEpisode(
                                controlTargetState,
                                nextItem,
                                autoPlayNext,
                                session,
                                item,
                                playSessionId,
                                player,
                                onNext,
                                nextTransitionRequested,
                                nextEpisodeAutoPlayCancelled,
                                onPlaybackChanged,
                                stoppedReported
                            )
                        },
                        {
                            onPlayPause(
                                controlTargetState,
                                player,
                                session,
                                item,
                                playSessionId,
                                playingState,
                                controlsVisibleState,
                                interactionKey
                            )
                        },
                        {
                            onVideoModeClick(
                                controlTargetState,
                                displayModeState,
                                controlsVisibleState,
                                interactionKey
                            )
                        },
                        {
                            onTracksClick(
                                controlTargetState,
                                audioOptions,
                                subtitleOptions,
                                trackMenuTabState,
                                trackMenuIndexState,
                                infoVisibleState,
                                trackMenuVisibleState,
                                controlsVisibleState,
                                interactionKey
                            )
                        },
                        {
                            onInfoClick(
                                controlTargetState,
                                infoVisibleState,
                                trackMenuVisibleState,
                                controlsVisibleState,
                                interactionKey
                            )
                        },
                        seekPreviewSource = seekPreviewSource
                    )
                }
            }
        }
    }
}

// Callbacks and view factory that the media server player screen wires to its video surface and controls.
@UnstableApi
private fun createPlayerView(
    player: ExoPlayer,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    context: Context
): PlayerView = PlayerView(context).apply {
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    // The built-in controller is off, and neither the view nor its descendants can take focus.
    // D-pad keys therefore stay with the Compose box and its preview key handler.
    useController = false
    isFocusable = false
    isFocusableInTouchMode = false
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    // The resize mode is read once here. Later changes arrive through updatePlayerView.
    resizeMode = videoDisplayMode.value.resizeMode
    // Keeps the screen from turning off while this view is shown.
    keepScreenOn = true
    this.player = player
}

/**
 * Called by AndroidView on recomposition. It applies the current player and display mode to the
 * existing view.
 */
@UnstableApi
private fun updatePlayerView(
    player: ExoPlayer,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    view: PlayerView
) {
    view.player = player
    view.resizeMode = videoDisplayMode.value.resizeMode
}

/**
 * Toggles the overlay. Hiding leaves the interaction key alone, while showing also moves the
 * target back to the seek bar.
 */
private fun onControlsTap(
    controlsVisible: MutableState<Boolean>,
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    interactionKey: MutableLongState
) {
    if (controlsVisible.value) {
        controlsVisible.value = false
    } else {
        controlTarget.value = BelvaLinPlaybackControlTarget.SEEK
        controlsVisible.value = true
        // Every handler that shows or changes the controls raises the key by one, so readers of
        // interactionKey see a new value for each interaction.
        interactionKey.longValue += 1L
    }
}

/**
 * Adapter that passes the screen's state holders under retryPlayback's parameter names.
 */
private fun onRetry(
    player: ExoPlayer,
    fallbackActivated: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    item: MediaServerPlaybackItem,
    playMethod: MutableState<String>,
    playbackDecision: MutableState<String>,
    playbackErrorMessage: MutableState<String?>,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    retryPlayback(
        player = player,
        fallbackActivated = fallbackActivated,
        source = source,
        item = item,
        activePlaybackMethod = playMethod,
        activePlaybackDecision = playbackDecision,
        playbackErrorMessage = playbackErrorMessage,
        playing = playing,
        overlayVisible = controlsVisible,
        interactionKey = interactionKey
    )
}

/**
 * Used by the up-next panel's Next Episode button. Because the autoplay checks in playNextNow
 * still apply, the button advances only while autoplay is on and not cancelled.
 */
private fun onPlayNext(
    nextItem: MediaServerPlaybackItem,
    autoplayNextEnabled: Boolean,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayNext: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>
) {
    playNextNow(
        next = nextItem,
        autoplayNextEnabled = autoplayNextEnabled,
        session = session,
        item = item,
        playSessionId = playSessionId,
        player = player,
        onPlayNext = onPlayNext,
        nextTransitionRequested = nextTransitionRequested,
        nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
        onPlaybackChanged = onPlaybackChanged,
        stoppedReported = stoppedReported
    )
}

private fun onNextEpisodeCancelled(
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    nextEpisodeCountdownSeconds: MutableState<Int?>,
    interactionKey: MutableLongState
) {
    nextEpisodeAutoPlayCancelled.value = true
    // Cancelling drops the countdown, so the up-next panel closes and autoplay stays off for this
    // item.
    nextEpisodeCountdownSeconds.value = null
    interactionKey.longValue += 1L
}

/**
 * Closing the info panel keeps the controls shown and restarts their hide timer.
 */
private fun onInfoDismissed(
    infoVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    infoVisible.value = false
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

/**
 * Switching tab moves the row to the selected option in the new tab, or to row 0 when none is
 * selected. On the subtitle tab the Off row is marked selected when no subtitle is chosen, so the
 * row is 0 then.
 */
private fun onTrackTabSelected(
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    selectedTrackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
    tab: MediaServerPlayerTrackMenuTab
) {
    selectedTrackMenuTab.value = tab
    selectedTrackIndex.value = selectedMediaServerPlayerTrackIndex(
        if (tab == MediaServerPlayerTrackMenuTab.AUDIO) audioTracks else subtitleTracks
    )
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

/**
 * Applies the option to the player at once and closes the menu. The check marks change only after
 * the polling loop next reads the player's tracks.
 */
private fun onTrackOptionSelected(
    player: ExoPlayer,
    selectedTrackIndex: MutableState<Int>,
    trackMenuOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
    index: Int,
    option: MediaServerPlayerTrackOption
) {
    selectedTrackIndex.value = index
    applyMediaServerPlayerTrackOption(player, option)
    trackMenuOpen.value = false
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

/**
 * Clamps before seeking. With a known duration of 600,000 ms, a target of 650,000 becomes 600,000
 * and -5,000 becomes 0. With duration 0 only the lower bound applies. The position state is set at
 * once, so the bar moves before the next poll.
 */
private fun onSeekTo(
    player: ExoPlayer,
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    mediaDurationMs: MutableLongState,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
    targetMs: Long
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.SEEK
    val nextPosition = if (mediaDurationMs.longValue > 0L) {
        targetMs.coerceIn(0L, mediaDurationMs.longValue)
    } else {
        targetMs.coerceAtLeast(0L)
    }
    player.seekTo(nextPosition)
    positionMs.longValue = nextPosition
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

/**
 * Sets the target first, so the previous button stays the target even when playPreviousNow returns
 * early because there is no previous item or a transition is pending.
 */
private fun onPreviousEpisode(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    previousItem: MediaServerPlaybackItem?,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayPrevious: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE
    playPreviousNow(
        previous = previousItem,
        session = session,
        item = item,
        playSessionId = playSessionId,
        player = player,
        onPlayPrevious = onPlayPrevious,
        nextTransitionRequested = nextTransitionRequested,
        onPlaybackChanged = onPlaybackChanged,
        stoppedReported = stoppedReported
    )
}

/**
 * As with the previous button, the target is set before the call, so it stays on the next button
 * when the skip is refused.
 */
private fun onNextEpisode(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    nextItem: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayNext: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.NEXT_EPISODE
    // A manual next passes forceNext = true, which onPlayNext leaves at its default.
    playNextNow(
        next = nextItem,
        autoplayNextEnabled = autoplayNextEnabled,
        session = session,
        item = item,
        playSessionId = playSessionId,
        player = player,
        onPlayNext = onPlayNext,
        nextTransitionRequested = nextTransitionRequested,
        nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
        onPlaybackChanged = onPlaybackChanged,
        stoppedReported = stoppedReported,
        forceNext = true
    )
}

/**
 * Marks PLAY_PAUSE as the target, then toggles and reports through togglePlayback.
 */
private fun onPlayPause(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.PLAY_PAUSE
    togglePlayback(
        player = player,
        session = session,
        item = item,
        playSessionId = playSessionId,
        playingState = playing,
        controlsVisible = controlsVisible,
        interactionKey = interactionKey
    )
}

/**
 * Advances the display mode with next(). The PlayerView picks up the new resize mode through
 * updatePlayerView.
 */
private fun onVideoModeClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.VIDEO
    videoDisplayMode.value = videoDisplayMode.value.next()
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

private fun onTracksClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    selectedTrackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    infoVisible: MutableState<Boolean>,
    trackMenuOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    // If the open tab has no options once the menu opens, the SideEffect in the screen moves the
    // target back to SEEK on the next composition.
    controlTarget.value = BelvaLinPlaybackControlTarget.TRACKS
    openTrackMenu(
        audioTracks = audioTracks,
        subtitleTracks = subtitleTracks,
        trackTab = selectedTrackMenuTab,
        trackIndex = selectedTrackIndex,
        infoVisible = infoVisible,
        trackMenuVisible = trackMenuOpen,
        controlsVisible = controlsVisible,
        interactionKey = interactionKey
    )
}

/**
 * Toggles info and always closes the track menu, so at most one of the two panels is open
 * afterwards.
 */
private fun onInfoClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    infoVisible: MutableState<Boolean>,
    trackMenuOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.INFO
    infoVisible.value = !infoVisible.value
    trackMenuOpen.value = false
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

private fun openTrackMenu(
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    trackTab: MutableState<MediaServerPlayerTrackMenuTab>,
    trackIndex: MutableState<Int>,
    infoVisible: MutableState<Boolean>,
    trackMenuVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
) {
    // Opens on audio when audio options exist, otherwise on subtitles, with the row on the
    // selected option. For example, no audio and subtitles [Off, English ✓] give SUBTITLES and row
    // 1.
    trackTab.value = if (audioTracks.isNotEmpty()) MediaServerPlayerTrackMenuTab.AUDIO else MediaServerPlayerTrackMenuTab.SUBTITLES
    trackIndex.value = selectedMediaServerPlayerTrackIndex(
        if (trackTab.value == MediaServerPlayerTrackMenuTab.AUDIO) audioTracks else subtitleTracks,
    )
    infoVisible.value = false
    // With the menu open, the next close press dismisses the menu instead of closing the player
    // (see onCloseClicked).
    trackMenuVisible.value = true
    controlsVisible.value = true
    interactionKey.longValue += 1L
}

/**
 * Reports the stop at most once per stoppedReported state, whichever of close, previous, next,
 * error or disposal gets here first. Any later call returns before reporting or running onStopped.
 */
internal fun reportStopped(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onStopped: () -> Unit,
    stoppedReported: MutableState<Boolean>,
    failed: Boolean = false,
) {
    if (stoppedReported.value) return
    stoppedReported.value = true
    // The flag is set before the report and the callback, so a call that arrives from inside
    // either of them returns early. The position is clamped to 0 or more, and failed is passed
    // through as given, false by default.
    MediaServerPlayback.reportPlaybackStopped(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        failed = failed,
    )
    onStopped()
}

private fun closePlayer(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onBack: () -> Unit,
    playbackClosed: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
) {
    // Guards against a second close, which would send a second progress report and call onBack
    // again.
    if (playbackClosed.value) return
    playbackClosed.value = true
    // The final progress report goes out before the stop, carrying the current position and
    // whether the player is playing at that moment.
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        paused = !player.isPlaying,
    )
    // onPlaybackChanged runs only if no stop was reported yet. onBack below runs on every first
    // close.
    reportStopped(session, item, playSessionId, player, onPlaybackChanged, stoppedReported)
    onBack()
}

/**
 * isPlaying is read once to choose pause or play and again afterwards, so playingState holds what
 * the player reports right after the call. A player still buffering after play() reads as not
 * playing.
 */
internal fun togglePlayback(
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
) {
    if (player.isPlaying) player.pause() else player.play()
    playingState.value = player.isPlaying
    controlsVisible.value = true
    interactionKey.longValue += 1L
    // Sent after the toggle, so paused describes the new state.
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        paused = !player.isPlaying,
    )
}

internal fun activateFallbackPlayback(
    source: MediaServerPlaybackSource,
    player: ExoPlayer,
    item: MediaServerPlaybackItem,
    fallbackActivated: MutableState<Boolean>,
    activePlaybackMethod: MutableState<String>,
    activePlaybackDecision: MutableState<String>,
    playbackErrorMessage: MutableState<String?>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
): Boolean {
    // Returns false when there is no non-blank fallback URL or the fallback was already used, so
    // each fallbackActivated state allows at most one switch.
    val fallbackUrl = source.fallbackUrl?.takeIf { it.isNotBlank() } ?: return false
    if (fallbackActivated.value) return false

    // The restart position is the larger of the current position and the resume point. For
    // example, if the error came at 0 before the resume seek took hold and the resume point is
    // 120,000 ms, the fallback starts at 120,000.
    val fallbackPosition = player.currentPosition.coerceAtLeast(item.resumePositionMs)
    fallbackActivated.value = true
    // A missing or blank fallback play method is shown as "Transcode".
    activePlaybackMethod.value = source.fallbackPlayMethod?.takeIf { it.isNotBlank() } ?: "Transcode"
    activePlaybackDecision.value = "Direct playback failed • server fallback"
    // Clearing the error removes the error panel and enables taps on the video again.
    playbackErrorMessage.value = null
    // The fallback item replaces the current one, and the seek comes after setMediaItem and before
    // prepare, so loading starts at the restart position.
    player.setMediaItem(mediaServerMediaItem(fallbackUrl))
    if (fallbackPosition > 0L) {
        player.seekTo(fallbackPosition)
    }
    player.prepare()
    player.play()
    playing.value = true
    overlayVisible.value = true
    interactionKey.longValue += 1L
    return true
}

/**
 * Tries the fallback stream once. When there is none, or it was already used, the current media
 * item is prepared and played again. The fallbackActivated check here repeats the one inside
 * activateFallbackPlayback, so every attempt after the fallback goes to the plain prepare.
 */
private fun retryPlayback(
    player: ExoPlayer,
    fallbackActivated: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    item: MediaServerPlaybackItem,
    activePlaybackMethod: MutableState<String>,
    activePlaybackDecision: MutableState<String>,
    playbackErrorMessage: MutableState<String?>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
) {
    if (
        !fallbackActivated.value &&
        activateFallbackPlayback(
            source = source,
            player = player,
            item = item,
            fallbackActivated = fallbackActivated,
            activePlaybackMethod = activePlaybackMethod,
            activePlaybackDecision = activePlaybackDecision,
            playbackErrorMessage = playbackErrorMessage,
            playing = playing,
            overlayVisible = overlayVisible,
            interactionKey = interactionKey,
        )
    ) {
        return
    }
    playbackErrorMessage.value = null
    player.prepare()
    player.play()
    playing.value = true
    overlayVisible.value = true
    interactionKey.longValue += 1L
}

internal fun playPreviousNow(
    previous: MediaServerPlaybackItem?,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayPrevious: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
) {
    // Shares the transition flag with playNextNow, so only the first of previous or next takes
    // effect.
    if (nextTransitionRequested.value || previous == null) return
    nextTransitionRequested.value = true
    // paused is always sent as false here, whatever the player state. The stop report and
    // onPlaybackChanged follow, and the caller's onPlayPrevious runs last.
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        paused = false,
    )
    reportStopped(session, item, playSessionId, player, onPlaybackChanged, stoppedReported)
    onPlayPrevious()
}

internal fun playNextNow(
    next: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayNext: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
    forceNext: Boolean = false,
) {
    // A pending transition or a missing next item ends the call before any report is sent.
    if (nextTransitionRequested.value || next == null) return
    // Unless forced, advancing needs autoplay on and not cancelled. The NEXT_EPISODE control
    // forces it, so a manual skip works in either case.
    if (!forceNext && (!autoplayNextEnabled || nextEpisodeAutoPlayCancelled.value)) return
    nextTransitionRequested.value = true
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        paused = false,
    )
    reportStopped(session, item, playSessionId, player, onPlaybackChanged, stoppedReported)
    // The caller's switch to the next item runs only after this item's progress and stop reports
    // have been sent.
    onPlayNext()
}

private fun handlePrimaryAction(
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    nextEpisodeCountdownSeconds: MutableState<Int?>,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onPlayNext: () -> Unit,
    nextTransitionRequested: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
    playbackErrorMessage: MutableState<String?>,
    fallbackActivated: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    activePlaybackMethod: MutableState<String>,
    activePlaybackDecision: MutableState<String>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
    playbackControlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    previousEpisode: MediaServerPlaybackItem?,
    onPlayPrevious: () -> Unit,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    trackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    trackMenuIndex: MutableState<Int>,
    playbackInfoVisible: MutableState<Boolean>,
    trackMenuVisible: MutableState<Boolean>,
) {
    // Branches are checked in order: advance while the up-next countdown shows, then retry after
    // an error, then the focused control, and otherwise play or pause.
    when {
        // These conditions match those under which the polling loop shows a countdown, so OK
        // during the countdown goes straight to the next item without forcing.
        nextEpisodeCountdownSeconds.value != null && nextEpisode != null && autoplayNextEnabled && !nextEpisodeAutoPlayCancelled.value -> {
            playNextNow(
                next = nextEpisode,
                autoplayNextEnabled = autoplayNextEnabled,
                session = session,
                item = item,
                playSessionId = playSessionId,
                player = player,
                onPlayNext = onPlayNext,
                nextTransitionRequested = nextTransitionRequested,
                nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
                onPlaybackChanged = onPlaybackChanged,
                stoppedReported = stoppedReported,
            )
        }

        // While an error message is set, OK retries, trying the fallback stream first.
        playbackErrorMessage.value != null -> {
            retryPlayback(
                player = player,
                fallbackActivated = fallbackActivated,
                source = source,
                item = item,
                activePlaybackMethod = activePlaybackMethod,
                activePlaybackDecision = activePlaybackDecision,
                playbackErrorMessage = playbackErrorMessage,
                playing = playing,
                overlayVisible = overlayVisible,
                interactionKey = interactionKey,
            )
        }

        // With the overlay visible, OK acts on the target control, and SEEK and PLAY_PAUSE both
        // toggle playback. With the overlay hidden, OK falls to the else branch and toggles
        // playback directly.
        overlayVisible.value -> when (playbackControlTarget.value) {
            BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE -> playPreviousNow(
                previous = previousEpisode,
                session = session,
                item = item,
                playSessionId = playSessionId,
                player = player,
                onPlayPrevious = onPlayPrevious,
                nextTransitionRequested = nextTransitionRequested,
                onPlaybackChanged = onPlaybackChanged,
                stoppedReported = stoppedReported,
            )

            BelvaLinPlaybackControlTarget.SEEK,
            BelvaLinPlaybackControlTarget.PLAY_PAUSE,
            -> togglePlayback(
                player = player,
                session = session,
                item = item,
                playSessionId = playSessionId,
                playingState = playing,
                controlsVisible = overlayVisible,
                interactionKey = interactionKey,
            )

            // The targeted next button forces the skip in the same way onNextEpisode does.
            BelvaLinPlaybackControlTarget.NEXT_EPISODE -> playNextNow(
                next = nextEpisode,
                autoplayNextEnabled = autoplayNextEnabled,
                session = session,
                item = item,
                playSessionId = playSessionId,
                player = player,
                onPlayNext = onPlayNext,
                nextTransitionRequested = nextTransitionRequested,
                nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
                onPlaybackChanged = onPlaybackChanged,
                stoppedReported = stoppedReported,
                forceNext = true,
            )

            // Unlike onVideoModeClick this does not set the controls visible, since this branch
            // runs only while they already are.
            BelvaLinPlaybackControlTarget.VIDEO -> {
                videoDisplayMode.value = videoDisplayMode.value.next()
                interactionKey.longValue += 1L
            }

            BelvaLinPlaybackControlTarget.TRACKS -> openTrackMenu(
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
                trackTab = trackMenuTab,
                trackIndex = trackMenuIndex,
                infoVisible = playbackInfoVisible,
                trackMenuVisible = trackMenuVisible,
                controlsVisible = overlayVisible,
                interactionKey = interactionKey,
            )

            BelvaLinPlaybackControlTarget.INFO -> {
                playbackInfoVisible.value = !playbackInfoVisible.value
                // Showing or hiding info closes the track menu, so the next close press closes
                // the player.
                trackMenuVisible.value = false
                overlayVisible.value = true
                interactionKey.longValue += 1L
            }
        }

        else -> togglePlayback(
            player = player,
            session = session,
            item = item,
            playSessionId = playSessionId,
            playingState = playing,
            controlsVisible = overlayVisible,
            interactionKey = interactionKey,
        )
    }
}

/**
 * Returns focus to the seek bar and shows the overlay. It does not change the player position.
 */
private fun requestSeek(
    playbackControlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    overlayVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
) {
    playbackControlTarget.value = BelvaLinPlaybackControlTarget.SEEK
    overlayVisible.value = true
    interactionKey.longValue += 1L
}

private fun pausePlayback(
    player: ExoPlayer,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    trackMenuVisible: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
) {
    // Pausing also closes the track menu and hides info, so a later close press closes the player.
    player.pause()
    // playing is set to false directly instead of being read back from the player, and this
    // function sends no progress report.
    playingState.value = false
    controlsVisible.value = true
    trackMenuVisible.value = false
    infoVisible.value = false
}

/**
 * The listener gets the same state holders the UI reads, so anything it writes to them appears on
 * screen on the next composition.
 */
private fun createPlayerEffect(
    player: ExoPlayer,
    nextEpisode: MediaServerPlaybackItem?,
    autoplayNextEnabled: Boolean,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    onFinished: () -> Unit,
    playbackErrorMessage: MutableState<String?>,
    nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    nextTransitionRequested: MutableState<Boolean>,
    onPlayNext: () -> Unit,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    fallbackActivated: MutableState<Boolean>,
    activePlaybackMethod: MutableState<String>,
    activePlaybackDecision: MutableState<String>,
    playing: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
): DisposableEffectResult {
    val listener = MediaServerPlaybackListener(
        nextEpisode = nextEpisode,
        autoplayNextEnabled = autoplayNextEnabled,
        session = session,
        item = item,
        playSessionId = playSessionId,
        player = player,
        onFinished = onFinished,
        playbackErrorMessage = playbackErrorMessage,
        nextEpisodeAutoPlayCancelled = nextEpisodeAutoPlayCancelled,
        nextTransitionRequested = nextTransitionRequested,
        onPlayNext = onPlayNext,
        onPlaybackChanged = onPlaybackChanged,
        stoppedReported = stoppedReported,
        playbackSource = source,
        fallbackActivated = fallbackActivated,
        activePlaybackMethod = activePlaybackMethod,
        activePlaybackDecision = activePlaybackDecision,
        playing = playing,
        overlayVisible = overlayVisible,
        interactionKey = interactionKey,
    )
    // Added once per player and removed on dispose, so a rebuilt player never carries the previous
    // listener. Disposal reports the stop if close, previous, next or an error has not already,
    // then releases the player.
    player.addListener(listener)
    return mediaServerPlayerDisposeEffect(player, listener, session, item, playSessionId, stoppedReported)
}

internal fun onCloseClicked(
    trackMenuVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionKey: MutableLongState,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    player: ExoPlayer,
    onBack: () -> Unit,
    playbackClosed: MutableState<Boolean>,
    onPlaybackChanged: () -> Unit,
    stoppedReported: MutableState<Boolean>,
) {
    // While the track menu is open, a close press only closes it and keeps the controls shown.
    // Otherwise it closes playback.
    if (trackMenuVisible.value) {
        trackMenuVisible.value = false
        controlsVisible.value = true
        interactionKey.longValue += 1L
    } else {
        closePlayer(
            session = session,
            item = item,
            playSessionId = playSessionId,
            player = player,
            onBack = onBack,
            playbackClosed = playbackClosed,
            onPlaybackChanged = onPlaybackChanged,
            stoppedReported = stoppedReported,
        )
    }
}

/**
 * Shows the seconds left and the next title, with a primary Next Episode button and a Cancel
 * button. It holds no state and redraws as the countdown changes on each poll.
 */
@Composable
private fun MediaServerNextEpisodeOverlay(
    nextEpisode: MediaServerPlaybackItem,
    secondsRemaining: Int,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(360.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(BelvaLinThemedColor(0xB80B1118))
            .border(1.dp, BelvaLinThemedColor(0xFF35485B), RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The number is whole seconds from the polling loop, always between 1 and 10.
        Text(
            text = "UP NEXT IN ${secondsRemaining}",
            color = BelvaLinThemedColor(0xFF8DBEF5),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = nextEpisode.displayTitle.orEmpty(),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        nextEpisode.displaySubtitle?.let { subtitle ->
            Text(
                text = subtitle,
                color = BelvaLinThemedColor(0xFFAFBAC7),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BelvaLinNextEpisodeActionButton(
                label = "Next Episode",
                primary = true,
                onClick = onPlayNow,
            )
            Spacer(Modifier.width(9.dp))
            BelvaLinNextEpisodeActionButton(
                label = "Cancel",
                primary = false,
                onClick = onCancel,
            )
        }
    }
}

/**
 * Flattens every group of the given type into one list of supported tracks, in group order and
 * then track order. With includeOff, an Off entry comes first and is marked selected when no group
 * of this type is selected. For example, two audio groups of one track each, the first selected,
 * give two options with only the first marked.
 */
fun buildMediaServerPlayerTrackOptions(
    tracks: Tracks,
    trackType: Int,
    includeOff: Boolean,
): List<MediaServerPlayerTrackOption> {
    val options = mutableListOf<MediaServerPlayerTrackOption>()
    val hasSelectedTrack = tracks.groups.any { group -> group.type == trackType && group.isSelected }
    if (includeOff) {
        options += MediaServerPlayerTrackOption(
            trackType = trackType,
            mediaTrackGroup = null,
            trackIndex = null,
            label = "Off",
            selected = !hasSelectedTrack,
            isOff = true,
        )
    }
    var fallbackNumber = 1
    tracks.groups
        .filter { group -> group.type == trackType }
        .forEach { group ->
            val mediaTrackGroup = group.mediaTrackGroup
            for (trackIndex in 0 until group.length) {
                // Passing true also accepts tracks whose format is supported only beyond the
                // device's reported capabilities. Tracks that fail even this test are left out and
                // use no fallback number.
                if (!group.isTrackSupported(trackIndex, true)) continue
                val format = group.getTrackFormat(trackIndex)
                options += MediaServerPlayerTrackOption(
                    trackType = trackType,
                    mediaTrackGroup = mediaTrackGroup,
                    trackIndex = trackIndex,
                    label = buildMediaServerPlayerTrackLabel(
                        format = format,
                        trackType = trackType,
                        fallbackNumber = fallbackNumber,
                    ),
                    selected = group.isTrackSelected(trackIndex),
                    isOff = false,
                )
                // The counter rises only for listed tracks and runs across all groups, so fallback
                // labels number 1, 2, 3 over the whole list.
                fallbackNumber += 1
            }
        }
    return options
}

/**
 * Returns the index of the first selected option, or 0 when none is selected or the list is empty.
 * Callers clamp the result or check for emptiness before drawing it as a row.
 */
fun selectedMediaServerPlayerTrackIndex(options: List<MediaServerPlayerTrackOption>): Int =
    options.indexOfFirst { option -> option.selected }.takeIf { index -> index >= 0 } ?: 0

/**
 * Off clears the overrides of that type and disables it. Any other option enables the type and
 * overrides it with that one track.
 */
fun applyMediaServerPlayerTrackOption(
    player: Player,
    option: MediaServerPlayerTrackOption,
) {
    val parameters = player.trackSelectionParameters.buildUpon()
    if (option.isOff) {
        parameters
            .clearOverridesOfType(option.trackType)
            .setTrackTypeDisabled(option.trackType, true)
    } else {
        // An option with no group or no track index returns before the parameters are assigned, so
        // the player is left unchanged.
        val mediaTrackGroup = option.mediaTrackGroup ?: return
        val trackIndex = option.trackIndex ?: return
        parameters
            .setTrackTypeDisabled(option.trackType, false)
            .setOverrideForType(TrackSelectionOverride(mediaTrackGroup, trackIndex))
    }
    // Assigning the parameters makes the player select tracks again. The new choice shows in
    // currentTracks on a later poll.
    player.trackSelectionParameters = parameters.build()
}

/**
 * Joins up to four parts in order: the format's own label, the language name, the channel layout
 * for audio, and a codec name. For example, label "Commentary", tag "en", 2 channels and audio/ac3
 * give "Commentary  •  English  •  Stereo  •  AC-3" in an English locale. When nothing is known
 * the label is "Audio n" or "Subtitle n".
 */
private fun buildMediaServerPlayerTrackLabel(
    format: Format,
    trackType: Int,
    fallbackNumber: Int,
): String {
    val parts = mutableListOf<String>()
    val label = format.label?.trim()?.takeIf { it.isNotEmpty() }
    val language = mediaServerPlayerTrackLanguageName(format.language)

    label?.let(parts::add)
    // The language is skipped when it equals a part already added, ignoring case, for example
    // label "English" with tag "en".
    language?.takeIf { languageText ->
        parts.none { part -> part.equals(languageText, ignoreCase = true) }
    }?.let(parts::add)

    if (trackType == C.TRACK_TYPE_AUDIO) {
        // Six and eight channels are named 5.1 and 7.1, and other positive counts show as "n ch".
        // Zero, or ExoPlayer's negative unset value, adds nothing.
        when (format.channelCount) {
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> if (format.channelCount > 0) "${format.channelCount} ch" else null
        }?.let(parts::add)
    }

    mediaServerPlayerTrackCodecLabel(format.sampleMimeType)?.let(parts::add)

    if (parts.isEmpty()) {
        parts += if (trackType == C.TRACK_TYPE_AUDIO) {
            "Audio $fallbackNumber"
        } else {
            "Subtitle $fallbackNumber"
        }
    }

    // distinct drops exact repeats, such as a label that equals the codec name.
    return parts.distinct().joinToString("  •  ")
}

// Helpers that turn a track's language tag into a readable language name and a sample MIME type into a codec label.
private fun mediaServerPlayerTrackLanguageName(languageTag: String?): String? =
    languageTag
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        ?.let { tag ->
            runCatching {
                // Gives the display name in the device locale with its first letter title-cased.
                // Blank tags, "und" and tags that give an empty name all return null, and any
                // exception also becomes null.
                Locale.forLanguageTag(tag).getDisplayLanguage(Locale.getDefault()).ifBlank { null }?.replaceFirstChar { one ->
                    if (one.isLowerCase()) one.titlecase(Locale.getDefault()) else one.toString()
                }
            }.getOrNull()
        }

/**
 * Matches the lowercased MIME type. Types not listed give null and add no part to the label.
 */
private fun mediaServerPlayerTrackCodecLabel(sampleMimeType: String?): String? =
    when (sampleMimeType?.lowercase(Locale.ROOT)) {
        "audio/eac3", "audio/eac3-joc" -> "E-AC-3"
        "audio/true-hd" -> "TrueHD"
        "audio/ac3" -> "AC-3"
        "audio/vnd.dts", "audio/vnd.dts.hd" -> "DTS"
        "audio/mp4a-latm" -> "AAC"
        "audio/opus" -> "Opus"
        "audio/vorbis" -> "Vorbis"
        "audio/flac" -> "FLAC"
        "audio/ac4" -> "AC-4"
        "text/vtt" -> "WebVTT"
        "application/ttml+xml" -> "TTML"
        "application/subrip" -> "SRT"
        "application/pgs" -> "PGS"
        else -> null
    }

// Focus content of the playback track menu: the audio and subtitle tabs, the scrollable
// option list and the position counter.
@Composable
private fun MediaServerTrackMenuFocusContent(
    modifier: Modifier = Modifier,
    selectedTab: MediaServerPlayerTrackMenuTab,
    audioOptions: List<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit,
    onOptionSelected: (Int, MediaServerPlayerTrackOption) -> Unit
) {
    val options = if (selectedTab == MediaServerPlayerTrackMenuTab.AUDIO) audioOptions else subtitleOptions
    // Clamps the row into the list: index 9 with 4 options draws row 3, and -1 draws row 0. An
    // empty list uses 0 but draws no rows.
    val safeSelectedIndex = if (options.isEmpty()) 0 else selectedIndex.coerceIn(0, options.lastIndex)
    val listState = rememberLazyListState()

    // Scrolls so the highlighted row is in view whenever the row, the list size or the tab
    // changes.
    LaunchedEffect(safeSelectedIndex, options.size, selectedTab) {
        if (options.isNotEmpty()) {
            listState.scrollToItem(safeSelectedIndex)
        }
    }

    Column(
        modifier = modifier
            .width(430.dp)
            .background(BelvaLinThemedColor(0xF20C1119), RoundedCornerShape(14.dp))
            .border(1.dp, BelvaLinThemedColor(0xFF2C394A), RoundedCornerShape(14.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Playback Tracks", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(
            text = "← →  Audio / Subtitles     ↑ ↓  Select     OK  Apply     BACK  Close",
            color = BelvaLinThemedColor(0xFF8997A9),
            fontSize = 9.sp
        )
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            MediaServerTrackMenuTabText(
                label = "AUDIO",
                selected = selectedTab == MediaServerPlayerTrackMenuTab.AUDIO,
                onClick = { onTabSelected(MediaServerPlayerTrackMenuTab.AUDIO) }
            )
            Spacer(Modifier.width(20.dp))
            MediaServerTrackMenuTabText(
                label = "SUBTITLES",
                selected = selectedTab == MediaServerPlayerTrackMenuTab.SUBTITLES,
                onClick = { onTabSelected(MediaServerPlayerTrackMenuTab.SUBTITLES) }
            )
        }
        Spacer(Modifier.height(14.dp))
        if (options.isEmpty()) {
            val emptyText = if (selectedTab == MediaServerPlayerTrackMenuTab.AUDIO) {
                "No selectable audio tracks found."
            } else {
                "No subtitle tracks found."
            }
            Text(text = emptyText, color = BelvaLinThemedColor(0xFFAEB9C8), fontSize = 10.sp)
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
            ) {
                mediaServerTrackMenuTrackList(options, safeSelectedIndex, onOptionSelected)
            }
            // The position counter appears only for lists longer than seven rows and counts from
            // 1.
            if (options.size > 7) {
                Spacer(Modifier.height(8.dp))
                Text(text = "${safeSelectedIndex + 1} / ${options.size}", color = BelvaLinThemedColor(0xFF758397), fontSize = 9.sp)
            }
        }
    }
}

/**
 * A filled or hollow dot before the label marks the open tab, and the whole text is clickable.
 */
@Composable
private fun MediaServerTrackMenuTabText(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Text(
        text = if (selected) "●  $label" else "○  $label",
        modifier = Modifier.clickable(onClick = onClick),
        color = if (selected) Color.White else BelvaLinThemedColor(0xFF7F8DA0),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Checks the path before any query string, so "…/master.m3u8?x=1" is given the HLS MIME type.
 * Other URLs are left for the media source factory to work out.
 */
private fun mediaServerMediaItem(streamUrl: String): MediaItem {
    return if (streamUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
        MediaItem.Builder()
            .setUri(streamUrl)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
    } else {
        MediaItem.fromUri(streamUrl)
    }
}

/**
 * Negative input shows as 00:00. For example, 3,725,000 ms is 3,725 s, giving 1:02:05, while
 * 65,000 ms gives 01:05 with no hours part.
 */
private fun formatMediaServerPlayerTime(milliseconds: Long): String {
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L

    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

/**
 * Rows are keyed by their index. The highlighted row is the clamped index from the caller, while
 * the check mark comes from each option's own selected flag, so the two can differ while moving
 * through the list.
 */
private fun LazyListScope.mediaServerTrackMenuTrackList(
    options: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onSelect: (Int, MediaServerPlayerTrackOption) -> Unit
) {
    items(options.size, key = { it }) { index ->
        val option = options[index]
        val isSelected = index == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) BelvaLinThemedColor(0xFF23354C) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .clickable { onSelect(index, option) }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (option.selected) "✓" else " ",
                color = if (option.selected) Color.White else Color.Transparent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = option.label,
                color = if (isSelected) Color.White else BelvaLinThemedColor(0xFFC0CAD7),
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // A 3 dp gap follows every row except the last.
        if (index < options.lastIndex) {
            Spacer(modifier = Modifier.height(3.dp))
        }
    }
}
