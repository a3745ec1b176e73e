/*
 * Builds the dispose handler for a media-server player effect. When the effect leaves composition,
 * it detaches the listener, reports playback stopped unless stoppedReported already holds true,
 * and then releases the player.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerSession

internal fun mediaServerPlayerDisposeEffect(
  player: ExoPlayer,
  listener: Player.Listener,
  session: MediaServerSession,
  item: MediaServerPlaybackItem,
  playSessionId: String,
  stoppedReported: MutableState<Boolean>,
) = object : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    // Send the stop report only if it has not been sent yet
    if (!stoppedReported.value) {
      MediaServerPlayback.reportPlaybackStopped(
        session = session,
        item = item,
        playSessionId = playSessionId,
        positionMs = player.currentPosition.coerceAtLeast(0L),
      )
    }
    player.release()
  }
}
