/*
 * Ends a disposable effect by releasing each controller in list order.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult

class ControllerReleaser(private val controllers: List<LiveTvPlayerController>) : DisposableEffectResult {
    override fun dispose() { controllers.forEach { it.release() } }
}
