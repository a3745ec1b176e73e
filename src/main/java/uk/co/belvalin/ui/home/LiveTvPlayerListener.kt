/*
 * Mirrors ExoPlayer events for one live stream into shared Compose state holders. Playback state
 * is copied into playerState, and errorMessage is cleared once playback is ready. Errors take one
 * of three paths: a seek back to the live edge, an automatic reconnect signalled by incrementing
 * recoveryRequestKey, or a message shown to the user.
 */
package uk.co.belvalin.ui.home

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvPlayerListener(
    private val stream: XtreamStream,
    private val player: ExoPlayer,
    private val playerState: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val recoveryAttempt: MutableIntState,
    private val recoveryRequestKey: MutableIntState,
    private val lastRecoveryError: MutableState<String?>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        playerState.intValue = state
        if (state == Player.STATE_READY) errorMessage.value = null
    }

    override fun onTracksChanged(tracks: Tracks) {
        logLiveTvAudioTracks(stream, tracks)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Fell behind the live window: jump back to the live edge and restart.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Seeking to the default position before prepare() restarts playback at the live edge
            // instead of at the stale position.
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        val invalidHttp: HttpDataSource.InvalidResponseCodeException? = findHttpResponseError(error)
        // The detail is "HTTP 503" for an invalid response code 503, and the error code name
        // otherwise.
        val detail = invalidHttp?.let { "HTTP ${it.responseCode}" } ?: error.errorCodeName
        // Transient failures trigger up to 5 automatic reconnects before the error is shown.
        if (isTransientLiveTvPlaybackError(error) && recoveryAttempt.intValue < 5) {
            recoveryAttempt.intValue += 1
            lastRecoveryError.value = detail
            errorMessage.value = null
            // Forcing the buffering state shows a loading state rather than an error while the
            // reconnect is pending.
            playerState.intValue = Player.STATE_BUFFERING
            recoveryRequestKey.intValue += 1
            Log.w(
                "BelvaLinLiveRecovery",
                "Transient Live TV failure on ${stream.name}: $detail. Automatic reconnect ${recoveryAttempt.intValue}/5"
            )
            return
        }
        // The suffix is added only after five reconnects have run. For example, a sixth "HTTP 503"
        // shows "HTTP 503 • automatic recovery exhausted".
        errorMessage.value = detail + if (recoveryAttempt.intValue >= 5 && !lastRecoveryError.value.isNullOrBlank()) {
            " \u2022 automatic recovery exhausted"
        } else {
            ""
        }
    }
}
