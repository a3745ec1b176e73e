package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

private fun readUiTick(state: MutableLongState): Long = state.longValue

private fun readSeekTick(state: MutableLongState): Long = state.longValue

private fun isPlayingState(state: MutableState<Boolean>): Boolean = state.value

private fun setPlayingState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setControlsVisible(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun currentDisplayMode(state: MutableState<BelvaLinVideoDisplayMode>): BelvaLinVideoDisplayMode = state.value

internal fun pendingControlTarget(state: MutableState<BelvaLinPlaybackControlTarget>): BelvaLinPlaybackControlTarget = state.value

private fun isInfoVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setInfoVisible(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun pendingSeekTarget(state: MutableState<Int?>): Int? = state.value

internal fun isNextEpisodeQueued(state: MutableState<Boolean>): Boolean = state.value

internal fun setNextEpisodeQueued(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun isClosing(state: MutableState<Boolean>): Boolean = state.value

private fun setClosing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun playbackError(state: MutableState<String?>): String? = state.value

private fun isFallbackStarted(state: MutableState<Boolean>): Boolean = state.value

private fun setFallbackStarted(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun playMethodLabel(state: MutableState<String>): String = state.value

private fun statusMessage(state: MutableState<String>): String = state.value

internal fun readRefreshTick(state: MutableLongState): Long = state.longValue

internal fun isCloseRequested(state: MutableState<Boolean>): Boolean = state.value

internal fun setCloseRequested(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun currentTrackTab(state: MutableState<MediaServerPlayerTrackMenuTab>): MediaServerPlayerTrackMenuTab = state.value

internal fun readTrackIndex(state: MutableState<Int>): Int = state.value

internal fun setTrackIndex(
    state: MutableState<Int>,
    index: Int,
) {
    state.value = index
}

internal fun isStopReported(state: MutableState<Boolean>): Boolean = state.value

private fun setStopReported(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isPlaybackClosed(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaybackClosed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun openTrackMenu(
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    trackTab: MutableState<MediaServerPlayerTrackMenuTab>,
    trackIndex: MutableState<Int>,
    infoVisible: MutableState<Boolean>,
    closeRequested: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
) {
    // Opens on the audio tab when any audio track exists. If none does, it opens on subtitles,
    // even when that list is empty too.
    setCurrentTrackTab(
        trackTab,
        if (audioTracks.isNotEmpty()) MediaServerPlayerTrackMenuTab.AUDIO else MediaServerPlayerTrackMenuTab.SUBTITLES,
    )
    // The starting index comes from whichever tab's list was just chosen.
    setTrackIndex(
        trackIndex,
        selectedMediaServerPlayerTrackIndex(
            if (currentTrackTab(trackTab) == MediaServerPlayerTrackMenuTab.AUDIO) audioTracks else subtitleTracks,
        ),
    )
    setInfoVisible(infoVisible, false)
    // With closeRequested set, the next close press dismisses the menu instead of closing the
    // player (see onCloseClicked).
    setCloseRequested(closeRequested, true)
    setControlsVisible(controlsVisible, true)
    setRefreshTick(tick, readRefreshTick(tick) + 1)
}

/**
 * Reports the stop at most once per stopReported state, whichever of close, previous, next or
 * disposal gets here first. Any later call returns before reporting or running onStopped.
 */
internal fun reportStopped(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onStopped: () -> Unit,
    stopReported: MutableState<Boolean>,
    completed: Boolean = false,
) {
    if (isStopReported(stopReported)) return
    // The flag is set before the report is sent, so a nested or repeated call during the report
    // returns at the check above.
    setStopReported(stopReported, true)
    MediaServerPlayback.reportPlaybackStopped(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        completed = completed,
    )
    onStopped()
}

private fun closePlayer(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onFinished: () -> Unit,
    playbackClosed: MutableState<Boolean>,
    onReleased: () -> Unit,
    stopReported: MutableState<Boolean>,
) {
    // Guards against a second close, which would send a second progress report and call onFinished
    // again.
    if (isPlaybackClosed(playbackClosed)) return
    setPlaybackClosed(playbackClosed, true)
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        isPaused = !player.isPlaying,
    )
    // onReleased runs only if no stop was reported yet. onFinished below runs on every first
    // close.
    reportStopped(session, item, playSessionId, player, onReleased, stopReported)
    onFinished()
}

internal fun togglePlayback(
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String?,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
) {
    if (player.isPlaying) player.pause() else player.play()
    // The flag is read back from the player instead of being inverted. ExoPlayer reports isPlaying
    // as true only when it is actually playing, not just after play() is called.
    setPlayingState(playingState, player.isPlaying)
    setControlsVisible(controlsVisible, true)
    setRefreshTick(tick, readRefreshTick(tick) + 1)
    // Sent after the toggle, so isPaused describes the new state.
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        isPaused = !player.isPlaying,
    )
}

internal fun activateFallbackPlayback(
    source: MediaServerPlaybackSource,
    player: ExoPlayer,
    item: MediaServerPlaybackItem,
    fallbackStarted: MutableState<Boolean>,
    playMethodLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    playbackError: MutableState<String?>,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
): Boolean {
    // Returns false when there is no non-blank fallback URL or the fallback was already used, so
    // each fallbackStarted state allows at most one switch.
    val fallbackUrl = source.fallbackUrl?.takeIf { it.isNotBlank() } ?: return false
    if (isFallbackStarted(fallbackStarted)) return false

    // Takes the larger of the live position and the item's resume point. For example, a failure at
    // 0 with a resume point of 120000 seeks to 120000, and a failure at 300000 seeks to 300000.
    val fallbackPosition = player.currentPosition.coerceAtLeast(item.resumePositionMs)
    setFallbackStarted(fallbackStarted, true)
    // A null or blank fallbackPlayMethod falls back to the label "Transcode".
    setPlayMethodLabel(playMethodLabel, source.fallbackPlayMethod?.takeIf { it.isNotBlank() } ?: "Transcode")
    setStatusMessage(statusMessage, "Direct playback failed • server fallback")
    setPlaybackError(playbackError, null)
    // setMediaItem resets the player position, so the seek has to come after it and before
    // prepare.
    player.setMediaItem(mediaServerMediaItem(fallbackUrl))
    // No seek at 0, so the fallback stream starts from its beginning.
    if (fallbackPosition > 0L) {
        player.seekTo(fallbackPosition)
    }
    player.prepare()
    player.play()
    setPlayingState(playingState, true)
    setControlsVisible(controlsVisible, true)
    setRefreshTick(tick, readRefreshTick(tick) + 1)
    return true
}

private fun retryPlayback(
    player: ExoPlayer,
    fallbackStarted: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    item: MediaServerPlaybackItem,
    playMethodLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    playbackError: MutableState<String?>,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
) {
    // The first retry after an error moves to the server fallback when one exists. After that, or
    // with no fallback URL, a retry re-prepares the current media item.
    if (
        !isFallbackStarted(fallbackStarted) &&
        activateFallbackPlayback(
            source = source,
            player = player,
            item = item,
            fallbackStarted = fallbackStarted,
            playMethodLabel = playMethodLabel,
            statusMessage = statusMessage,
            playbackError = playbackError,
            playingState = playingState,
            controlsVisible = controlsVisible,
            tick = tick,
        )
    ) {
        return
    }
    // The error is cleared before preparing, so a new failure can set it again.
    setPlaybackError(playbackError, null)
    player.prepare()
    player.play()
    setPlayingState(playingState, true)
    setControlsVisible(controlsVisible, true)
    setRefreshTick(tick, readRefreshTick(tick) + 1)
}

internal fun playPreviousNow(
    previousItem: MediaServerPlaybackItem?,
    session: MediaServerSession,
    currentItem: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onFinished: () -> Unit,
    closing: MutableState<Boolean>,
    onReleased: () -> Unit,
    stopReported: MutableState<Boolean>,
) {
    // Shares the closing flag with playNextNow, so only the first of previous or next takes
    // effect.
    if (isClosing(closing) || previousItem == null) return
    setClosing(closing, true)
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = currentItem,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        isPaused = false,
    )
    reportStopped(session, currentItem, playSessionId, player, onReleased, stopReported)
    onFinished()
}

internal fun playNextNow(
    nextItem: MediaServerPlaybackItem?,
    autoAdvance: Boolean,
    session: MediaServerSession,
    currentItem: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onFinished: () -> Unit,
    closing: MutableState<Boolean>,
    nextQueued: MutableState<Boolean>,
    onReleased: () -> Unit,
    stopReported: MutableState<Boolean>,
    forceNext: Boolean = false,
) {
    if (isClosing(closing) || nextItem == null) return
    // Unless forced, advancing needs autoAdvance on and no next episode queued. The NEXT_EPISODE
    // control forces it, so a manual skip works in either case.
    if (!forceNext && (!autoAdvance || isNextEpisodeQueued(nextQueued))) return
    setClosing(closing, true)
    MediaServerPlayback.reportPlaybackProgress(
        session = session,
        item = currentItem,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        isPaused = false,
    )
    reportStopped(session, currentItem, playSessionId, player, onReleased, stopReported)
    onFinished()
}

internal fun handlePrimaryAction(
    nextItem: MediaServerPlaybackItem?,
    autoAdvance: Boolean,
    pendingSeek: MutableState<Int?>,
    nextQueued: MutableState<Boolean>,
    session: MediaServerSession,
    currentItem: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onNextFinished: () -> Unit,
    closing: MutableState<Boolean>,
    onReleased: () -> Unit,
    stopReported: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    fallbackStarted: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    playMethodLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
    controlTargetState: MutableState<BelvaLinPlaybackControlTarget>,
    previousItem: MediaServerPlaybackItem?,
    onPreviousFinished: () -> Unit,
    displayModeState: MutableState<BelvaLinVideoDisplayMode>,
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    trackTabState: MutableState<MediaServerPlayerTrackMenuTab>,
    trackIndexState: MutableState<Int>,
    infoVisible: MutableState<Boolean>,
    closeRequested: MutableState<Boolean>,
) {
    // Branches are checked in order: advance on a pending seek, then retry after an error, then
    // the focused control, and otherwise play or pause.
    when {
        // Mirrors the non-forced checks in playNextNow, so this branch only fires when that call
        // would advance.
        pendingSeekTarget(pendingSeek) != null && nextItem != null && autoAdvance && !isNextEpisodeQueued(nextQueued) -> {
            playNextNow(
                nextItem = nextItem,
                autoAdvance = autoAdvance,
                session = session,
                currentItem = currentItem,
                playSessionId = playSessionId,
                player = player,
                onFinished = onNextFinished,
                closing = closing,
                nextQueued = nextQueued,
                onReleased = onReleased,
                stopReported = stopReported,
            )
        }

        playbackError(playbackError) != null -> {
            retryPlayback(
                player = player,
                fallbackStarted = fallbackStarted,
                source = source,
                item = currentItem,
                playMethodLabel = playMethodLabel,
                statusMessage = statusMessage,
                playbackError = playbackError,
                playingState = playingState,
                controlsVisible = controlsVisible,
                tick = tick,
            )
        }

        // The action applies to the focused control only while the controls are shown. When they
        // are hidden, the press falls through to play or pause.
        isControlsVisible(controlsVisible) -> when (pendingControlTarget(controlTargetState)) {
            BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE -> playPreviousNow(
                previousItem = previousItem,
                session = session,
                currentItem = currentItem,
                playSessionId = playSessionId,
                player = player,
                onFinished = onPreviousFinished,
                closing = closing,
                onReleased = onReleased,
                stopReported = stopReported,
            )

            // With SEEK focused, a press plays or pauses and does not seek.
            BelvaLinPlaybackControlTarget.SEEK,
            BelvaLinPlaybackControlTarget.PLAY_PAUSE,
            -> togglePlayback(
                player = player,
                session = session,
                item = currentItem,
                playSessionId = playSessionId,
                playingState = playingState,
                controlsVisible = controlsVisible,
                tick = tick,
            )

            BelvaLinPlaybackControlTarget.NEXT_EPISODE -> playNextNow(
                nextItem = nextItem,
                autoAdvance = autoAdvance,
                session = session,
                currentItem = currentItem,
                playSessionId = playSessionId,
                player = player,
                onFinished = onNextFinished,
                closing = closing,
                nextQueued = nextQueued,
                onReleased = onReleased,
                stopReported = stopReported,
                forceNext = true,
            )

            BelvaLinPlaybackControlTarget.VIDEO -> {
                setVideoDisplayMode(
                    displayModeState,
                    currentDisplayMode(displayModeState).next(),
                )
                setRefreshTick(tick, readRefreshTick(tick) + 1)
            }

            BelvaLinPlaybackControlTarget.TRACKS -> openTrackMenu(
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
                trackTab = trackTabState,
                trackIndex = trackIndexState,
                infoVisible = infoVisible,
                closeRequested = closeRequested,
                controlsVisible = controlsVisible,
                tick = tick,
            )

            BelvaLinPlaybackControlTarget.INFO -> {
                setInfoVisible(infoVisible, !isInfoVisible(infoVisible))
                // Showing or hiding info clears closeRequested, so the next close press closes the
                // player.
                setCloseRequested(closeRequested, false)
                setControlsVisible(controlsVisible, true)
                setRefreshTick(tick, readRefreshTick(tick) + 1)
            }
        }

        else -> togglePlayback(
            player = player,
            session = session,
            item = currentItem,
            playSessionId = playSessionId,
            playingState = playingState,
            controlsVisible = controlsVisible,
            tick = tick,
        )
    }
}

internal fun requestSeek(
    controlTargetState: MutableState<BelvaLinPlaybackControlTarget>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
) {
    // Only focuses the SEEK control and shows the controls. It does not change the player
    // position.
    setPendingControlTarget(controlTargetState, BelvaLinPlaybackControlTarget.SEEK)
    setControlsVisible(controlsVisible, true)
    setRefreshTick(tick, readRefreshTick(tick) + 1)
}

internal fun pausePlayback(
    player: ExoPlayer,
    playingState: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    closeRequested: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
) {
    // Pausing also clears closeRequested and hides info, so a later close press closes the player.
    player.pause()
    setPlayingState(playingState, false)
    setControlsVisible(controlsVisible, true)
    setCloseRequested(closeRequested, false)
    setInfoVisible(infoVisible, false)
}

internal fun createPlayerEffect(
    player: ExoPlayer,
    nextItem: MediaServerPlaybackItem?,
    autoAdvance: Boolean,
    session: MediaServerSession,
    currentItem: MediaServerPlaybackItem,
    playSessionId: String?,
    onNextFinished: () -> Unit,
    pendingSeek: MutableState<Int?>,
    nextQueued: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    onReleased: () -> Unit,
    onPreviousFinished: () -> Unit,
    stopReported: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    playbackError: MutableState<String?>,
    fallbackStarted: MutableState<Boolean>,
    playMethodLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    playingState: MutableState<Boolean>,
    tick: MutableLongState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = PlayerListener(
        nextItem = nextItem,
        autoAdvance = autoAdvance,
        session = session,
        currentItem = currentItem,
        playSessionId = playSessionId,
        player = player,
        onNextFinished = onNextFinished,
        pendingSeek = pendingSeek,
        nextQueued = nextQueued,
        closing = closing,
        onReleased = onReleased,
        onPreviousFinished = onPreviousFinished,
        stopReported = stopReported,
        source = source,
        playbackError = playbackError,
        fallbackStarted = fallbackStarted,
        playMethodLabel = playMethodLabel,
        statusMessage = statusMessage,
        playingState = playingState,
        tick = tick,
    )
    // The listener stays attached until the effect is disposed.
    player.addListener(listener)
    return with(scope) {
        onDispose {
            // An empty callback is passed so disposal never runs onReleased. If close, previous or
            // next already reported the stop, this call does nothing.
            reportStopped(session, currentItem, playSessionId, player, {}, stopReported)
            // The listener is removed only after the stop report has run.
            player.removeListener(listener)
        }
    }
}

internal fun onCloseClicked(
    closeRequested: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tick: MutableLongState,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String?,
    player: ExoPlayer,
    onFinished: () -> Unit,
    playbackClosed: MutableState<Boolean>,
    onReleased: () -> Unit,
    stopReported: MutableState<Boolean>,
) {
    // While closeRequested is set, a close press only clears the flag and keeps the controls
    // shown. Otherwise it closes playback.
    if (isCloseRequested(closeRequested)) {
        setCloseRequested(closeRequested, false)
        setControlsVisible(controlsVisible, true)
        setRefreshTick(tick, readRefreshTick(tick) + 1)
    } else {
        closePlayer(
            session = session,
            item = item,
            playSessionId = playSessionId,
            player = player,
            onFinished = onFinished,
            playbackClosed = playbackClosed,
            onReleased = onReleased,
            stopReported = stopReported,
        )
    }
}
