package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Removes [listener] from [player] when the observing effect leaves. */
class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /**
     * Without this the listener stays on the player and keeps firing after the effect has left.
     */
    override fun dispose() {
        player.removeListener(listener)
    }
}
