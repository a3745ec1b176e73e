/*
 * Detaches the player's listener and then releases the ExoPlayer when the Compose disposable
 * effect ends.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class BelvaLinTvPlaybackDispose(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release so it is already detached when the player shuts
        // down.
        player.removeListener(listener)
        player.release()
    }
}
