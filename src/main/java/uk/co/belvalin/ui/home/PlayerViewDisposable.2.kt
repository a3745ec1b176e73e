package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.ui.PlayerView

/** Detaches [playerViewHolder]'s [PlayerView] from [playerController] on dispose. */
class PlayerViewDisposable(
    private val playerViewHolder: Array<PlayerView?>,
    private val playerController: LiveTvPlayerController,
) : DisposableEffectResult {
    override fun dispose() {
        // The holder slot is cleared so a later dispose cannot detach the same view again.
        playerViewHolder[0]?.let(playerController::detach)
        playerViewHolder[0] = null
    }
}
