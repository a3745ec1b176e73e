/*
 * Reacts to ExoPlayer state changes and errors for a single media server item, driving Compose
 * state held by the caller. When playback ends, it either hands off to the next episode through
 * playNextNow or reports final progress, reports the stop and calls onFinished, in that order. On
 * an early error it first tries activateFallbackPlayback, and only if that returns false does it
 * show the error overlay and report a failed stop. The MutableState flags are shared with the
 * surrounding UI, so their values at callback time decide which path runs.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast
import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * Holds no state of its own; every flag it reads or writes is a caller-owned MutableState, so
 * changes made here are visible to the UI and to the helper functions it calls.
 */
internal class MediaServerPlaybackListener(
    private val nextEpisode: MediaServerPlaybackItem?,
    private val autoplayNextEnabled: Boolean,
    private val session: MediaServerSession,
    private val item: MediaServerPlaybackItem,
    private val playSessionId: String,
    private val player: ExoPlayer,
    private val onFinished: () -> Unit,
    private val playbackErrorMessage: MutableState<String?>,
    private val nextEpisodeAutoPlayCancelled: MutableState<Boolean>,
    private val nextTransitionRequested: MutableState<Boolean>,
    private val onPlayNext: () -> Unit,
    private val onPlaybackChanged: () -> Unit,
    private val stoppedReported: MutableState<Boolean>,
    private val playbackSource: MediaServerPlaybackSource,
    private val fallbackActivated: MutableState<Boolean>,
    private val activePlaybackMethod: MutableState<String>,
    private val activePlaybackDecision: MutableState<String>,
    private val playing: MutableState<Boolean>,
    private val overlayVisible: MutableState<Boolean>,
    private val interactionKey: MutableLongState,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playbackErrorMessage.value = null
        }
        if (playbackState == Player.STATE_ENDED) {
            val next = nextEpisode
            // Autoplay runs only when a next item exists, autoplay is on, the user has not
            // cancelled it and no transition is already pending, so a single ENDED event starts at
            // most one handoff.
            if (next != null && autoplayNextEnabled && !nextEpisodeAutoPlayCancelled.value && !nextTransitionRequested.value) {
                playNextNow(
                    next = next,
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
                // Returning here skips the progress, stop and onFinished reporting below.
                return
            }
            // While a transition to the next item is pending, ending is not reported as a finish.
            if (!nextTransitionRequested.value) {
                MediaServerPlayback.reportPlaybackProgress(
                    session = session,
                    item = item,
                    playSessionId = playSessionId,
                    positionMs = player.currentPosition.coerceAtLeast(0L),
                    paused = false,
                )
                reportStopped(session, item, playSessionId, player, onPlaybackChanged, stoppedReported)
                onFinished()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only switch to the fallback playback method when the error happens early in playback.
        val playedMs = (player.currentPosition - item.resumePositionMs).coerceAtLeast(0L)
        val fallbackStarted = if (playedMs <= 30_000L) {
            activateFallbackPlayback(
                source = playbackSource,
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
        } else {
            false
        }
        // A started fallback suppresses the error message and the stop report.
        if (fallbackStarted) return
        // The message is the error code name, followed by ": " and the cause message when that
        // message is not blank.
        playbackErrorMessage.value = buildString {
            append(error.errorCodeName)
            error.cause?.message?.takeIf { it.isNotBlank() }?.let { append(": ").append(it) }
        }
        overlayVisible.value = true
        reportStopped(session, item, playSessionId, player, onPlaybackChanged, stoppedReported, failed = true)
    }
}
