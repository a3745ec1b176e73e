/*
 * Compose effect cleanup that releases the live TV player controller when disposed.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class LiveTvPlayerDisposable(
    private val liveTvPlayerController: LiveTvPlayerController,
) : DisposableEffectResult {
    override fun dispose() {
        liveTvPlayerController.release()
    }
}
