/*
 * Turns ExoPlayer state changes and errors into status reports for one multi-view tile, and hands
 * stream end or any player error to the recovery callback with a reason string. Reaching READY
 * clears the attempt counter and the pending flag, so attempts only build up across failures with
 * no successful start between them.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class MultiViewPlaybackListener(
    private val player: ExoPlayer,
    private val requestRecovery: (String) -> Unit,
    private val playbackState: MutableIntState,
    private val recoveryAttempt: MutableIntState,
    private val recoveryPending: MutableState<Boolean>,
    private val currentOnStatus: State<(MultiViewPlaybackStatus) -> Unit>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Recorded before the branch, so IDLE, which sends no status, is still stored.
        playbackState.intValue = state
        when (state) {
            Player.STATE_BUFFERING -> {
                currentOnStatus.value.invoke(
                    MultiViewPlaybackStatus(
                        label = "Buffering…",
                        buffering = true,
                        recoveryAttempt = recoveryAttempt.intValue,
                    ),
                )
            }
            Player.STATE_READY -> {
                recoveryAttempt.intValue = 0
                recoveryPending.value = false
                // The label reads isPlaying at this moment, so a player that is ready but paused
                // shows Ready.
                currentOnStatus.value.invoke(MultiViewPlaybackStatus(label = if (player.isPlaying) "Live" else "Ready"))
            }
            Player.STATE_ENDED -> requestRecovery("Live stream ended")
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        requestRecovery(error.errorCodeName)
    }
}
