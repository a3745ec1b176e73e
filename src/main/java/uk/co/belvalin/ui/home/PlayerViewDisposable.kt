/*
 * On disposal, detaches any view held in the one-slot holder from the controller, then empties the
 * slot so the view is no longer referenced.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.ui.PlayerView

internal class PlayerViewDisposable(
    private val playerViewHolder: Array<PlayerView?>,
    private val controller: LiveTvPlayerController,
) : DisposableEffectResult {
    override fun dispose() {
        playerViewHolder[0]?.let { controller.detach(it) }
        playerViewHolder[0] = null
    }
}
