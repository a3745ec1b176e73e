/*
 * A disposal result that reports busy as false when its effect is disposed.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult

private class OnBusyDisposable(
    private val onBusyChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onBusyChanged(false)
    }
}
