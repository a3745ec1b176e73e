package uk.co.belvalin.ui.home

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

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
    useController = false
    isFocusable = false
    isFocusableInTouchMode = false
    // Blocking focus on the view and its children keeps key focus with the screen's own controls;
    // useController = false also hides the built-in controller, so every control lives in these
    // handlers.
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    resizeMode = videoDisplayMode.value.resizeMode
    // The screen stays on while this view is attached, even when playback is paused.
    keepScreenOn = true
    this.player = player
}

@UnstableApi
private fun updatePlayerView(
    player: ExoPlayer,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    view: PlayerView
) {
    // This runs again on later updates, so a view that already exists picks up a new player or a
    // changed display mode.
    view.player = player
    view.resizeMode = videoDisplayMode.value.resizeMode
}

private fun onControlsTap(
    controlsVisible: MutableState<Boolean>,
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    playbackTick: MutableLongState
) {
    // Tapping toggles the controls. Showing them always moves the control target back to SEEK.
    if (controlsVisible.isControlsVisible()) {
        controlsVisible.setControlsVisible(false)
    } else {
        controlTarget.value = BelvaLinPlaybackControlTarget.SEEK
        controlsVisible.setControlsVisible(true)
        // Every handler that shows or changes the controls raises the tick by one, so readers of
        // playbackTick see a new value for each interaction.
        playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
    }
}

@UnstableApi
private fun onRetry(
    player: ExoPlayer,
    shouldResumePlayback: MutableState<Boolean>,
    playbackSource: MediaServerPlaybackSource,
    activeItem: MediaServerPlaybackItem,
    errorVisible: MutableState<Boolean>,
    pendingSubtitleSelectionIndex: MutableState<Int?>,
    trackMenuOpen: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    player.retryPlayback(
        shouldResumePlayback = shouldResumePlayback,
        playbackSource = playbackSource,
        activeItem = activeItem,
        errorVisible = errorVisible,
        pendingSubtitleSelectionIndex = pendingSubtitleSelectionIndex,
        trackMenuOpen = trackMenuOpen,
        infoVisible = infoVisible,
        controlsVisible = controlsVisible,
        playbackTick = playbackTick
    )
}

private fun onPlayNext(
    nextItem: MediaServerPlaybackItem,
    autoPlay: Boolean,
    session: MediaServerSession,
    activeItem: MediaServerPlaybackItem,
    serverUrl: String,
    player: ExoPlayer,
    shouldResumePlayback: () -> Boolean,
    autoPlayedNextItem: MutableState<MediaServerPlaybackItem?>,
    infoVisible: MutableState<Boolean>,
    onItemChanged: () -> Unit,
    playbackSource: MutableState<MediaServerPlaybackSource>
) {
    player.playNextNow(
        nextItem = nextItem,
        autoPlay = autoPlay,
        session = session,
        activeItem = activeItem,
        serverUrl = serverUrl,
        shouldResumePlayback = shouldResumePlayback,
        autoPlayedNextItem = autoPlayedNextItem,
        infoVisible = infoVisible,
        onItemChanged = onItemChanged,
        playbackSource = playbackSource
    )
}

private fun onPlaybackError(
    errorVisible: MutableState<Boolean>,
    pendingSubtitleSelectionIndex: MutableState<Int?>,
    playbackTick: MutableLongState
) {
    errorVisible.setErrorVisible(true)
    // An error drops any pending subtitle choice, so it is not applied once playback recovers.
    pendingSubtitleSelectionIndex.setPendingTrackIndex(null)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onInfoDismissed(
    infoVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    // Closing info brings the controls back rather than leaving the screen bare.
    infoVisible.setInfoVisible(false)
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onTrackTabSelected(
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    selectedTrackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState,
    tab: MediaServerPlayerTrackMenuTab
) {
    selectedTrackMenuTab.setTrackMenuTab(tab)
    // Switching tabs resets the highlight to the selected entry of that tab's list, audio or
    // subtitle.
    selectedTrackIndex.setSelectedTrackIndex(
        selectedMediaServerPlayerTrackIndex(
            if (tab == MediaServerPlayerTrackMenuTab.AUDIO) audioTracks else subtitleTracks
        )
    )
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onTrackOptionSelected(
    player: ExoPlayer,
    selectedTrackIndex: MutableState<Int>,
    trackMenuOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState,
    index: Int,
    option: MediaServerPlayerTrackOption
) {
    // The index is stored before the option is applied, and the menu is then closed, but the
    // controls stay visible.
    selectedTrackIndex.setSelectedTrackIndex(index)
    player.applyMediaServerPlayerTrackOption(option)
    trackMenuOpen.setTrackMenuOpen(false)
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onSeekTo(
    player: ExoPlayer,
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    mediaDurationMs: MutableLongState,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState,
    targetMs: Long
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.SEEK
    // A duration of zero or less is treated as unknown, so only the lower bound applies. With
    // 60000 ms known, a target of 75000 becomes 60000 and -5000 becomes 0; with an unknown
    // duration, 75000 stays 75000.
    val nextPosition = if (mediaDurationMs.mediaDurationMs() > 0L) {
        targetMs.coerceIn(0L, mediaDurationMs.mediaDurationMs())
    } else {
        targetMs.coerceAtLeast(0L)
    }
    // The clamped value, not the raw target, goes to both the player and the position state, so
    // they agree.
    player.seekTo(nextPosition)
    // The position state is written straight away so the UI shows the seek target without waiting
    // for the player to report it.
    positionMs.setPositionMs(nextPosition)
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onPreviousEpisode(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    previousItem: MediaServerPlaybackItem,
    session: MediaServerSession,
    activeItem: MediaServerPlaybackItem,
    serverUrl: String,
    player: ExoPlayer,
    shouldResumePlayback: () -> Boolean,
    infoVisible: MutableState<Boolean>,
    onItemChanged: () -> Unit,
    playbackSource: MutableState<MediaServerPlaybackSource>
) {
    // The control target is set before playback changes, so the highlighted control matches the
    // action even if loading fails.
    controlTarget.value = BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE
    player.playPreviousNow(
        previousItem = previousItem,
        session = session,
        activeItem = activeItem,
        serverUrl = serverUrl,
        shouldResumePlayback = shouldResumePlayback,
        infoVisible = infoVisible,
        onItemChanged = onItemChanged,
        playbackSource = playbackSource
    )
}

private fun onNextEpisode(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    nextItem: MediaServerPlaybackItem,
    autoPlay: Boolean,
    session: MediaServerSession,
    activeItem: MediaServerPlaybackItem,
    serverUrl: String,
    player: ExoPlayer,
    shouldResumePlayback: () -> Boolean,
    autoPlayedNextItem: MutableState<MediaServerPlaybackItem?>,
    infoVisible: MutableState<Boolean>,
    onItemChanged: () -> Unit,
    playbackSource: MutableState<MediaServerPlaybackSource>
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.NEXT_EPISODE
    // A manual next passes stopBeforeLoad = true, which onPlayNext leaves at its default.
    player.playNextNow(
        nextItem = nextItem,
        autoPlay = autoPlay,
        session = session,
        activeItem = activeItem,
        serverUrl = serverUrl,
        shouldResumePlayback = shouldResumePlayback,
        autoPlayedNextItem = autoPlayedNextItem,
        infoVisible = infoVisible,
        onItemChanged = onItemChanged,
        playbackSource = playbackSource,
        stopBeforeLoad = true
    )
}

private fun onPlayPause(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    player: ExoPlayer,
    session: MediaServerSession,
    activeItem: MediaServerPlaybackItem,
    serverUrl: String,
    shouldResumePlayback: MutableState<Boolean>,
    errorVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.PLAY_PAUSE
    player.togglePlayback(
        session = session,
        activeItem = activeItem,
        serverUrl = serverUrl,
        shouldResumePlayback = shouldResumePlayback,
        errorVisible = errorVisible,
        playbackTick = playbackTick
    )
}

private fun onVideoModeClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    videoDisplayMode: MutableState<BelvaLinVideoDisplayMode>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.VIDEO
    // next() moves to the following display mode; the view picks it up through updatePlayerView.
    videoDisplayMode.setVideoDisplayMode(videoDisplayMode.videoDisplayMode().next())
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}

private fun onTracksClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    audioTracks: List<MediaServerPlayerTrackOption>,
    subtitleTracks: List<MediaServerPlayerTrackOption>,
    selectedTrackMenuTab: MutableState<MediaServerPlayerTrackMenuTab>,
    selectedTrackIndex: MutableState<Int>,
    trackMenuOpen: MutableState<Boolean>,
    pendingSubtitleSelectionIndex: MutableState<Int?>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.TRACKS
    openTrackMenu(
        audioTracks = audioTracks,
        subtitleTracks = subtitleTracks,
        selectedTrackMenuTab = selectedTrackMenuTab,
        selectedTrackIndex = selectedTrackIndex,
        trackMenuOpen = trackMenuOpen,
        pendingSubtitleSelectionIndex = pendingSubtitleSelectionIndex,
        controlsVisible = controlsVisible,
        playbackTick = playbackTick
    )
}

private fun onInfoClick(
    controlTarget: MutableState<BelvaLinPlaybackControlTarget>,
    infoVisible: MutableState<Boolean>,
    trackMenuOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    playbackTick: MutableLongState
) {
    controlTarget.value = BelvaLinPlaybackControlTarget.INFO
    // Info toggles, and the track menu is always closed, so the two panels are never open together
    // from this path.
    infoVisible.setInfoVisible(!infoVisible.isInfoVisible())
    trackMenuOpen.setTrackMenuOpen(false)
    controlsVisible.setControlsVisible(true)
    playbackTick.setPlaybackTick(playbackTick.playbackTick() + 1L)
}
