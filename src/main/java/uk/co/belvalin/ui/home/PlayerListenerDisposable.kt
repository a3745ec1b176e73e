/*
 * Returned from a DisposableEffect, so leaving composition unregisters the listener and the player
 * stops calling back into the departed tile.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
