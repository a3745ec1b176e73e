/*
 * Builds the dispose handler for the movie player, which detaches the listener and then releases
 * the player when the effect leaves composition.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private fun moviePlayerDisposeEffect(
  player: ExoPlayer,
  listener: Player.Listener,
) = object : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    player.release()
  }
}
