/*
 * Copies ExoPlayer callbacks into Compose state read by the TV playback screen. The playing and
 * buffering flags follow the player, and track changes increment a revision counter. Reaching the
 * end of playback or hitting an error forces the controls visible. On an error, a message chosen
 * from the request URI replaces any earlier one.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class BelvaLinTvPlaybackListener(
    private val playingState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val shownState: MutableState<Boolean>,
    private val tracksRevisionState: MutableIntState,
    private val request: BelvaLinTvPlayback,
    private val errorState: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        bufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_ENDED) {
            shownState.value = true
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Only the count is kept, not the Tracks object; incrementing it gives anything keyed on
        // the counter a new value on every change.
        tracksRevisionState.intValue += 1
    }

    override fun onPlayerError(failure: PlaybackException) {
        // The choice rests only on the URI prefix, so a URI beginning with https also matches, and
        // every other scheme gets the recording message.
        errorState.value = if (request.uri.startsWith("http")) {
            "Catch-up is unavailable. The provider may no longer hold this programme."
        } else {
            "This recording could not be opened. Check that its storage folder is connected."
        }
        bufferingState.value = false
        shownState.value = true
    }
}
